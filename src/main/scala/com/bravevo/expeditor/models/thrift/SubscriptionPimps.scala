/*
 * Adds extension methods to subscription and subscriber-action wrappers, so callers branch on
 * which body variant is set instead of testing the isSet flags themselves. Each fold checks the
 * variants in a fixed order, passes the first set one to its handler, and throws
 * IllegalArgumentException when none is set. isValid and handler rely on the same two subscription
 * checks.
 */
package com.bravevo.expeditor.models.thrift

trait SubscriptionPimps {
  // Any class that mixes in this trait must also mix in SimplePimps.
  self: SimplePimps =>

  implicit class SubscriptionPimp(subscription: Subscription) {
    def isValid: Boolean = {
      subscription.subscriptionDetails.isSetChromeSubscriptionDetails ||
        subscription.subscriptionDetails.isSetFirefoxSubscriptionDetails
    }

    /**
     * Chrome is tested first, so it takes precedence over Firefox.
     */
    def fold[T](chromeHandler: ChromeSubscriptionDetails => T,
                firefoxHandler: FirefoxSubscriptionDetails => T): T = {
      if (subscription.subscriptionDetails.isSetChromeSubscriptionDetails)
        chromeHandler(subscription.subscriptionDetails.getChromeSubscriptionDetails)
      else if (subscription.subscriptionDetails.isSetFirefoxSubscriptionDetails)
        firefoxHandler(subscription.subscriptionDetails.getFirefoxSubscriptionDetails)
      else
        // isValid is false exactly when this line is reached, so callers can test it first to
        // avoid the exception.
        throw new IllegalArgumentException("This Subscription is invalid")
    }

    def handler: SpecificMessageHandler = {
      fold(_ => SpecificMessageHandler.CHROME, _ => SpecificMessageHandler.FIREFOX)
    }
  }

  implicit class SubscriberActionPimp(subscriberAction: SubscriberAction) {
    /**
     * Variants are tried in parameter order, and the first one set wins.
     */
    def fold[T](subscriptionHandler: Subscription => T,
                removeSubscriptionHandler: RemoveSubscription => T,
                addToSegmentHandler: AddSubscriberToSegment => T,
                removeFromSegmentHandler: RemoveSubscriberFromSegment => T): T = {
      if (subscriberAction.body.isSetSubscription)
        subscriptionHandler(subscriberAction.body.getSubscription)
      else if (subscriberAction.body.isSetRemoveSubscription)
        removeSubscriptionHandler(subscriberAction.body.getRemoveSubscription)
      else if (subscriberAction.body.isSetAddSubscriberToSegment)
        addToSegmentHandler(subscriberAction.body.getAddSubscriberToSegment)
      else if (subscriberAction.body.isSetRemoveSubscriberFromSegment)
        removeFromSegmentHandler(subscriberAction.body.getRemoveSubscriberFromSegment)
      else
        throw new IllegalArgumentException("This SubscriberAction is invalid")
    }

    /**
     * Reads uuid directly without checking body, so it works even for actions that fold would
     * reject.
     */
    def getUUID: TUUID = subscriberAction.uuid
  }

}
