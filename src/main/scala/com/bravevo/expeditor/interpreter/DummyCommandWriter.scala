/*
 * Serves the same CommandInterpreter Thrift interface as CommandWriter, on the same configured
 * port, but writes nothing to Kafka. Every call prints what it received and answers accepted.
 * runCommand stores canned statistics in an in-memory map and getStatistics reads them back, so
 * only commands sent to this process since it started can be looked up.
 */
package com.bravevo.expeditor.interpreter

import com.bravevo.expeditor.models.thrift.ThriftPimps._
import com.bravevo.expeditor.models.thrift._
import com.typesafe.config.ConfigFactory
import org.apache.thrift.server.TThreadPoolServer.Args
import org.apache.thrift.server.{TServer, TThreadPoolServer}
import org.apache.thrift.transport.{TServerSocket, TServerTransport}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.collection.concurrent.TrieMap
import scalaz.Scalaz._

object DummyCommandWriter extends App {
  protected lazy val log = LoggerFactory.getLogger(getClass)
  private val config = ConfigFactory.load().getConfig("interpreter")

  /**
   * Keys are the command UUID converted from TUUID through the imported ThriftPimps conversions. A
   * TrieMap is used because the thread-pool server may run runCommand and getStatistics
   * concurrently.
   */
  private val commandsReceived = new TrieMap[java.util.UUID, CommandStatistics]()

  private val thriftInterface = new CommandInterpreter.Iface {

    override def runCommand(command: Command): CommandResponse = {
      println(s"Received command $command")

      // The statistics are fixed: start is now, end is a second now call plus 3000 ms, status is
      // success, and every command gets the same counts. The counts are boxed to java.lang.Long
      // and wrapped as a Java map for the Thrift struct.
      val stats = new CommandStatistics(
        command.commandId,
        command.body,
        DateTime.now().getMillis,
        DateTime.now().getMillis + 3000,
        "success",
        Map(
          "success" -> 100L,
          "rejected_duplicate" -> 1L,
          "rejected_rate_limit" -> 3L,
          "unsuccessful" -> 1L,
          "no_valid_handler" -> 2L
        ).mapValues(_.asInstanceOf[java.lang.Long]).asJava
      )

      // A repeated commandId replaces the earlier entry.
      commandsReceived += ((command.commandId: java.util.UUID) -> stats)

      new CommandResponse(true)
    }

    override def getStatistics(commandId: TUUID): CommandStatistics = {
      println(s"Received call for getStatistics(${commandId: java.util.UUID})")
      // An unknown id raises NoSuchCommand, the same error type CommandWriter rethrows for a
      // missing command.
      commandsReceived.get(commandId).getOrElse(throw new NoSuchCommand())
    }

    override def subscriberAction(action: SubscriberAction): SubscriberActionResponse = {
      println(s"Received subscriber action $action")

      new SubscriberActionResponse(true)
    }

    override def ping(): Boolean = true

    override def customerAction(action: CustomerAction): CustomerActionResponse = {
      println(s"Received customer action $action")

      new CustomerActionResponse(true)
    }
  }

  /**
   * serve() blocks the main thread until the server stops.
   */
  val processor = new CommandInterpreter.Processor[CommandInterpreter.Iface](thriftInterface)
  val serverTransport: TServerTransport = new TServerSocket(config.getInt("command_writer.thrift_port"))
  val server: TServer = new TThreadPoolServer(new Args(serverTransport).processor(processor))
  log.info("Created thrift server {}, now starting", server)
  server.serve()
}
