// Stand-in for the GCM and Mozilla push services, for runs and tests on this machine.
package com.bravevo.expeditor.standin

import java.nio.file.{Files, Paths}
import java.security.interfaces.ECPublicKey
import java.security.{KeyPair, KeyStore, SecureRandom}
import java.util.{Base64, UUID}
import javax.net.ssl.{KeyManagerFactory, SSLContext}

import akka.actor.ActorSystem
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers.Location
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.{ConnectionContext, Http}
import akka.stream.ActorMaterializer
import com.ameyakarve.browserpushjava.{EllipticCurveKeyUtil, PushApiUtil}
import com.bravevo.expeditor.messagesender.httppush.chrome.GCMJsonProtocol._
import com.bravevo.expeditor.messagesender.httppush.chrome.{GCMRequestPayload, GCMResponsePayload, GCMResponseResult}
import com.bravevo.expeditor.messagesender.httppush.firefox.FirefoxHttpPushResponse
import com.bravevo.expeditor.messagesender.httppush.firefox.FirefoxJsonProtocol.firefoxHttpPushResponseFormat
import org.slf4j.LoggerFactory
import spray.json._

import scala.collection.concurrent.TrieMap
import scala.util.Try

/**
 * Arguments: [port, default 8443] [directory, default target/push-service-stand-in], which holds
 * keystore.p12 (made by keytool when missing) and truststore.p12, both with password "stand-in".
 * POST /subscribe?service=gcm (or mozilla) issues a subscription, kept in memory as a browser
 * keeps it; POST /gcm/send and POST /wpush/v1/<id> decrypt and log what is sent to it.
 */
object PushServiceStandIn extends App {

  case class Subscription(service: String, keys: KeyPair, auth: Array[Byte])

  private val log = LoggerFactory.getLogger(getClass)
  private val port = args.headOption.fold(8443)(_.toInt)
  private val directory = Paths.get(args.lift(1).getOrElse("target/push-service-stand-in"))
  private val keystore = directory.resolve("keystore.p12")
  private val truststore = directory.resolve("truststore.p12")
  private val password = "stand-in"
  private val baseUrl = s"https://localhost:$port"
  private val keyUtil = new EllipticCurveKeyUtil()
  private val random = new SecureRandom()
  /**
   * Subscriptions live only in this map, so they are lost when the process stops, whereas GCM and
   * Mozilla's push service keep them across restarts.
   */
  private val subscriptions = TrieMap[String, Subscription]()

  private def keytool(arguments: String*): Unit = {
    val exitCode = new ProcessBuilder(("keytool" +: arguments): _*).inheritIO().start().waitFor()
    require(exitCode == 0, "keytool %s failed".format(arguments.head))
  }

  if (!Files.exists(keystore)) {
    Files.createDirectories(directory)
    val certificate = directory.resolve("localhost.cer").toString
    keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-validity", "3650",
      "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
      "-keystore", keystore.toString, "-storetype", "PKCS12", "-storepass", password)
    keytool("-exportcert", "-alias", "localhost", "-file", certificate,
      "-keystore", keystore.toString, "-storetype", "PKCS12", "-storepass", password)
    keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", certificate,
      "-keystore", truststore.toString, "-storetype", "PKCS12", "-storepass", password)
  }

  private val sslContext = {
    val store = KeyStore.getInstance("PKCS12")
    store.load(Files.newInputStream(keystore), password.toCharArray)
    val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    keyManagerFactory.init(store, password.toCharArray)
    val context = SSLContext.getInstance("TLS")
    context.init(keyManagerFactory.getKeyManagers, null, null)
    context
  }

  private def base64Url(bytes: Array[Byte]): String = Base64.getUrlEncoder.withoutPadding.encodeToString(bytes)

  /**
   * Answers the column values of a subscriptions row (gcm) or a subscriptions_firefox row (mozilla).
   */
  private def subscribe(service: String): JsObject = {
    val id = UUID.randomUUID.toString
    val subscription = Subscription(service, keyUtil.generateServerKeyPair(), new Array[Byte](16))
    random.nextBytes(subscription.auth)
    subscriptions.put(id, subscription)
    val endpoint = if (service == "gcm") s"$baseUrl/gcm/send/$id" else s"$baseUrl/wpush/v1/$id"
    val p256dh = base64Url(keyUtil.publicKeyToBytes(subscription.keys.getPublic.asInstanceOf[ECPublicKey]))
    val browserSubscription = JsObject("endpoint" -> JsString(endpoint),
      "keys" -> JsObject("p256dh" -> JsString(p256dh), "auth" -> JsString(base64Url(subscription.auth))))
    val row = Map("subscription_id" -> JsString(id), "subscription_endpoint" -> JsString(endpoint),
      "subscription" -> JsString(browserSubscription.compactPrint))
    log.info("issued {} subscription {}", Array[AnyRef](service, id): _*)
    JsObject(if (service == "gcm") row else row + ("encryption_key" -> JsString(p256dh)))
  }

  /**
   * The salt and sender key come from "Encryption: salt=..." and "Crypto-Key: dh=...", which may
   * also carry keyid=....
   */
  private def decrypt(subscription: Subscription, ciphertext: Array[Byte], request: HttpRequest): String = {
    def headerParameter(header: String, name: String): Array[Byte] = Base64.getUrlDecoder.decode(
      request.headers.find(_.is(header)).get.value.split("[;,]").map(_.trim).find(_.startsWith(name + "=")).get
        .substring(name.length + 1))
    PushApiUtil.decryptPayload(ciphertext, subscription.keys, headerParameter("crypto-key", "dh"),
      headerParameter("encryption", "salt"), subscription.auth)
  }

  private def issued(id: String, service: String): Option[Subscription] = subscriptions.get(id).filter(_.service == service)

  private def json(status: StatusCode, value: JsValue): HttpResponse =
    HttpResponse(status, entity = HttpEntity(ContentTypes.`application/json`, value.compactPrint))

  private def mozillaError(status: StatusCode, errno: Int, message: String): HttpResponse =
    json(status, FirefoxHttpPushResponse(errno, message, status.intValue,
      "http://autopush.readthedocs.io/en/latest/http.html#error-codes", status.reason).toJson)

  private def gcmSend(request: HttpRequest, body: String): HttpResponse = Try {
    val payload = body.parseJson.convertTo[GCMRequestPayload]
    val ciphertext = Base64.getDecoder.decode(payload.raw_data)
    payload.registration_ids.map(id => issued(id, "gcm").fold(GCMResponseResult(None, None, Some("NotRegistered"))) {
      subscription =>
        // The notification is decrypted and logged but sent to no browser, whereas GCM would
        // deliver it.
        log.info("gcm {} notification {}", Array[AnyRef](id, decrypt(subscription, ciphertext, request)): _*)
        GCMResponseResult(Some("0:%d%%%s".format(System.currentTimeMillis, UUID.randomUUID)), None, None)
    })
  }.fold(error => {
    log.error("gcm bad request {}", error.toString)
    HttpResponse(StatusCodes.BadRequest)
  }, results => {
    val success = results.count(_.message_id.isDefined)
    json(StatusCodes.OK, GCMResponsePayload(random.nextLong & Long.MaxValue, success, results.length - success, 0,
      results.toArray).toJson)
  })

  private def mozillaSend(id: String, request: HttpRequest, body: Array[Byte]): HttpResponse =
    issued(id, "mozilla").fold(mozillaError(StatusCodes.Gone, 103, "Request did not validate: no such subscription")) {
      subscription =>
        Try(decrypt(subscription, body, request)).fold(error => {
          log.error("mozilla {} bad request {}", Array[AnyRef](id, error.toString): _*)
          mozillaError(StatusCodes.BadRequest, 110, "Invalid crypto headers")
        }, notification => {
          log.info("mozilla {} notification {}", Array[AnyRef](id, notification): _*)
          HttpResponse(StatusCodes.Created, List(Location(s"$baseUrl/m/${UUID.randomUUID}")))
        })
    }

  private val route = post {
    extractRequest { request =>
      (path("subscribe") & parameter("service")) { service =>
        complete(json(StatusCodes.OK, subscribe(service)))
      } ~ path("gcm" / "send") {
        optionalHeaderValueByName("Authorization") {
          // Any value after "key=" is accepted here, whereas GCM answers 401 for a server key it
          // does not know.
          case Some(authorization) if authorization.startsWith("key=") =>
            entity(as[String])(body => complete(gcmSend(request, body)))
          case _ => complete(StatusCodes.Unauthorized)
        }
      } ~ path("wpush" / "v1" / Segment) { id =>
        // No TTL header is read here, whereas Mozilla's push service rejects a request without one
        // with 400 (errno 111).
        entity(as[Array[Byte]])(body => complete(mozillaSend(id, request, body)))
      }
    }
  }

  implicit val system: ActorSystem = ActorSystem("push-service-stand-in")
  implicit val materializer: ActorMaterializer = ActorMaterializer()

  Http().bindAndHandle(route, "localhost", port, ConnectionContext.https(sslContext)).onComplete(binding =>
    log.info("{} at {}; trust store {}, password {}", Array[AnyRef](binding, baseUrl, truststore, password): _*)
  )(system.dispatcher)
}
