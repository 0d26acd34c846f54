/*
 * Entry point that builds and runs two HttpMessageServer instances, one pushing to Chrome and one
 * to Firefox. Each server is wired from an HTTP request maker, a message source filtered by its
 * SpecificMessageHandler, and a sink for finalized messages. All settings come from the
 * messagesender config section, read once when the object initializes. Both servers share the push
 * params store, client host list, pool size and send switch. Each server gets its own metrics
 * prefixes and its own Thrift connections.
 */
package com.bravevo.expeditor.messagesender

import com.bravevo.expeditor.messagesender.data_store.ProductionHttpPushParamsDataStore
import com.bravevo.expeditor.messagesender.httppush.chrome.GCMChromePushHttpRequestMaker
import com.bravevo.expeditor.messagesender.httppush.encryption.{GCMChromePushEncrypterAmeyaKarve, HttpPushPayloadEncrypter, WebPushNodeJsEncrypter}
import com.bravevo.expeditor.messagesender.httppush.firefox.FirefoxHttpPushRequestMaker
import com.bravevo.expeditor.models.thrift.{RouterToSenderService, SpecificMessageHandler}
import com.bravevo.expeditor.router.sender_api.MessageSenderClient
import com.bravevo.expeditor.utils.Metrics
import com.typesafe.config.ConfigFactory
import org.apache.thrift.protocol.TBinaryProtocol
import org.apache.thrift.transport.TSocket
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext.Implicits.global

/**
 * Message senders for Chrome and Firefox, each taking its messages from the router's
 * RouterToSenderService and handing the results back to it.
 */
object ProductionMessageSender extends App {
  val config = ConfigFactory.load().getConfig("messagesender")

  lazy val log = LoggerFactory.getLogger(this.getClass)

  // A Thrift client serves one caller at a time, so the source and the sink each get their own.
  def routerClient: RouterToSenderService.Client = {
    // As a def, every use opens a new socket; a failed connect throws during startup, before
    // either server is run.
    val transport = new TSocket(config.getString("router_host"), config.getInt("router_port"))
    transport.open()
    new RouterToSenderService.Client(new TBinaryProtocol(transport))
  }

  /**
   * Also a def, so each request maker gets its own value: the local kind is a shared object, the
   * remote kind a new client per call, and any other kind throws a MatchError at startup.
   */
  def encrypter: HttpPushPayloadEncrypter = config.getString("payload_encrypter.kind") match {
    case "local" => GCMChromePushEncrypterAmeyaKarve
    case "remote" => new WebPushNodeJsEncrypter(config.getString("payload_encrypter.host"), config.getInt("payload_encrypter.port"))
  }

  /**
   * Read once and passed unchanged to both request makers, as are the pool size and enableSend.
   */
  val clientHostList = config.getStringList("client_host_list").asScala.toList
  val maxConnections = config.getInt("max_connections_in_pool")
  val enableSend = config.getBoolean("enable_send")

  // Each request maker counts under a prefix that names its sender, as its message source does.
  def senderMetrics(prefix: String): Metrics = new Metrics { override protected val metricPrefix: String = prefix }
  /**
   * These prefixes differ from the ones given to messageSource, so sender counts and source counts
   * stay apart.
   */
  val chromeMetrics = senderMetrics("chrome_message_sender")
  val firefoxMetrics = senderMetrics("firefox_message_sender")

  val chromeServer = new HttpMessageServer("chrome-message-server",
    new GCMChromePushHttpRequestMaker(ProductionHttpPushParamsDataStore, encrypter, clientHostList, maxConnections, enableSend, chromeMetrics),
    MessageSenderClient.messageSource(routerClient, SpecificMessageHandler.CHROME, metricPrefix = "chrome_message_source"),
    MessageSenderClient.finalizedMessageSink(routerClient),
    "chrome_message_server")

  val firefoxServer = new HttpMessageServer("firefox-message-server",
    new FirefoxHttpPushRequestMaker(ProductionHttpPushParamsDataStore, encrypter, clientHostList, maxConnections, enableSend, firefoxMetrics),
    MessageSenderClient.messageSource(routerClient, SpecificMessageHandler.FIREFOX, metricPrefix = "firefox_message_source"),
    MessageSenderClient.finalizedMessageSink(routerClient),
    "firefox_message_server")

  // Both servers are run from the App body, Chrome first; the log line then reports the send
  // switch.
  chromeServer.run
  firefoxServer.run
  log.info("Started the Chrome and Firefox message senders, sending enabled: {}", enableSend)
}
