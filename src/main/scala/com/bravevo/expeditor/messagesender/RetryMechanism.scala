package com.bravevo.expeditor.messagesender

import com.bravevo.expeditor.models.thrift.MessageWithTimeout
import org.joda.time.DateTime

/**
  * Different Failures
  */
sealed trait RetryableMessage{
  def messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata
}

//This failure is received from Http PushService when the push response did not receive within timeout
case class HttpPushServerTimeout(messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata) extends RetryableMessage

//This failure is received from Http PushService when the HttpPushServer is unavailable.
case class HttpPushServerUnavailable(messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata) extends RetryableMessage

//This failure is received from Http PushService when InternalServerError comes
case class HttpPushServerInternalServerError(messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata) extends RetryableMessage

//This failure is received from Http PushService when HttpRequestTimeout comes
case class HttpPushHttpRequestTimeout(messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata) extends RetryableMessage

//This failure is received from Http PushService when a connection to EncryptionServer is failed
case class HttpPushEncryptionServerConnectFailure(messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata) extends RetryableMessage

//This failure is received from Http PushService when a connection to DataStore is failed
case class HttpPushDataStoreConnectFailure(messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata) extends RetryableMessage

//This failure is received from Http PushService when a connection to MakeRequest is failed
case class HttpPushMakeRequestConnectFailure(messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata) extends RetryableMessage

//This failure is received from Http PushService when any Stream Timeout comes
case class HttpFlowStreamTimeout(messageWithTimeoutAndRetryMetadata: MessageWithTimeoutAndRetryMetadata) extends RetryableMessage

/**
  * Message Retry Metadata
  * @param retryCnt Number of retry
  * @param nextSleepDurationMills Sleep duration in milli seconds for the next run
  * @param nextRunTime the next run time of this message (after nextSleepDurationMills)
  */
case class MessageRetryMetadata(retryCnt: Int, nextSleepDurationMills: Int, nextRunTime: DateTime)
/**
 * Keeps the message with its retry state so each failure carries the state forward.
 */
case class MessageWithTimeoutAndRetryMetadata(mwt: MessageWithTimeout, retryMetadata: MessageRetryMetadata)

trait RetryMechanism{
  /**
   * Returning None means the message gets no further retry.
   */
  def getNextRetryMetadata(messageRetryMetadata: MessageRetryMetadata): Option[MessageRetryMetadata]
}

object ExponentialBackoffRetryMechanism extends RetryMechanism{
  /**
   * Starting from retryCnt 0, a message gets five retries.
   */
  private val maxRetries = 5

  /**
   * A starting sleep of 0 stays 0 on every retry, because doubling zero gives zero.
   */
  def getNextRetryMetadata(messageRetryMetadata: MessageRetryMetadata): Option[MessageRetryMetadata] = {
    //Checking if max number of retries occurred or not
    if(messageRetryMetadata.retryCnt >= maxRetries){
      // None once retryCnt reaches maxRetries or more, so callers must stop retrying.
      None
    }else {
      // The run time uses the current sleep, and the doubled value is stored for the following
      // retry. Example: retryCnt 0 and sleep 1000 give retryCnt 1, sleep 2000, and a run at now
      // plus 1000 ms.
      Some(
        MessageRetryMetadata(
          retryCnt = messageRetryMetadata.retryCnt + 1,
          nextSleepDurationMills = messageRetryMetadata.nextSleepDurationMills * 2,
          nextRunTime = DateTime.now().plusMillis(messageRetryMetadata.nextSleepDurationMills)
        )
      )
    }
  }
}
