namespace java com.bravevo.expeditor.models.thrift

enum PushNotificationPriority { NORMAL, HIGH }
enum SpecificMessageHandler { CHROME, FIREFOX, TELEGRAM }
enum CommandWriterRejectedReason { KAFKA_WRITE_FAILED }

struct TUUID { 1: i64 leastSignificantBits, 2: i64 mostSignificantBits }
struct Customer { 1: string customerHash }
struct Subscriber { 1: string subscriberId, 2: Customer customer }
struct HttpURL { 1: string hostname, 2: string path, 3: optional i32 port, 4: optional bool isSSL }

struct PushNotification {
  1: string title, 2: string message, 3: HttpURL url, 4: bool requireInteractionFlag,
  5: PushNotificationPriority priority, 6: optional HttpURL imageUrl, 7: optional i64 expiresAtMillis
}
struct SMSLike { 1: string message }
union SimpleMessageBody { 1: PushNotification pushNotification, 2: SMSLike smsLike }
struct SendToFirst { 1: list<SimpleMessageBody> bodies }
struct SendToAll { 1: list<SimpleMessageBody> bodies }
union MessageBody { 1: SimpleMessageBody simpleBody, 2: SendToFirst sendToFirst, 3: SendToAll sendToAll }

struct Message {
  1: MessageBody body, 2: Subscriber subscriber, 3: TUUID messageId, 4: i64 timeSentMillis,
  5: optional TUUID commandId
}
struct MessageWithTimeout { 1: Message message, 2: i64 sendBeforeMillis }

struct Successful { 1: Message message, 2: i64 timeCompletedMillis }
struct RejectedDuplicateMessage { 1: Message message }
struct RejectedRateLimited { 1: Message message }
struct NoValidHandler { 1: Message message }
struct UnsuccessfulHttppushGetParamFailed { 1: Message message }
struct UnsuccessfulHttppushPayloadEncryptionFailed { 1: Message message }
struct UnsuccessfulHttppushInternalError { 1: Message message }
struct UnsuccessfulHttppushMissingRegistrationToken { 1: Message message }
struct UnsuccessfulHttppushInvalidRegistrationToken { 1: Message message }
struct UnsuccessfulHttppushUnregisteredDevice { 1: Message message }
struct UnsuccessfulHttppushAuthenticationError { 1: Message message }
struct UnsuccessfulHttppushMismatchSenderId { 1: Message message }
struct UnsuccessfulHttppushInternalServerError { 1: Message message }
struct UnsuccessfulHttppushDeviceMessageRateLimited { 1: Message message }
struct UnsuccessfulHttppushUnknownError { 1: Message message }
struct Expired { 1: Message message }
struct UnsuccessfulExpiredURLEndpoint { 1: Message message }
struct UnsuccessfulBadRequest { 1: Message message }
struct UnsuccessfulMaxRetriesExceeded { 1: Message message }

// Committed in src/main/java; the generated copy is not compiled.
union FinalizedMessage {
  1: Successful successful,
  2: RejectedDuplicateMessage rejectedDuplicateMessage,
  3: RejectedRateLimited rejectedRateLimited,
  4: NoValidHandler noValidHandler,
  5: UnsuccessfulHttppushGetParamFailed unsuccessfulHttppushGetParamFailed,
  6: UnsuccessfulHttppushPayloadEncryptionFailed unsuccessfulHttppushPayloadEncryptionFailed,
  7: UnsuccessfulHttppushInternalError unsuccessfulHttppushInternalError,
  8: UnsuccessfulHttppushMissingRegistrationToken unsuccessfulHttppushMissingRegistrationToken,
  9: UnsuccessfulHttppushInvalidRegistrationToken unsuccessfulHttppushInvalidRegistrationToken,
  10: UnsuccessfulHttppushUnregisteredDevice unsuccessfulHttppushUnregisteredDevice,
  11: UnsuccessfulHttppushAuthenticationError unsuccessfulHttppushAuthenticationError,
  12: UnsuccessfulHttppushMismatchSenderId unsuccessfulHttppushMismatchSenderId,
  13: UnsuccessfulHttppushInternalServerError unsuccessfulHttppushInternalServerError,
  14: UnsuccessfulHttppushDeviceMessageRateLimited unsuccessfulHttppushDeviceMessageRateLimited,
  15: UnsuccessfulHttppushUnknownError unsuccessfulHttppushUnknownError,
  16: Expired expired,
  17: UnsuccessfulExpiredURLEndpoint unsuccessfulExpiredURLEndpoint,
  18: UnsuccessfulBadRequest unsuccessfulBadRequest,
  19: UnsuccessfulMaxRetriesExceeded unsuccessfulMaxRetriesExceeded
}

struct SendMessage { 1: MessageBody body, 2: optional list<Subscriber> subscriberList, 3: optional string segmentName }
struct DripMessage { 1: TUUID dripMessageId, 2: MessageBody messageBody, 3: i32 delayInSeconds }
struct DripCampaign { 1: TUUID campaignId, 2: Customer customer, 3: list<DripMessage> messages }
struct ControlDrip { 1: DripCampaign drip, 2: bool deleteDrip }
// Committed in src/main/java; the generated copy is not compiled.
struct AddDropDripSubscriber { 1: TUUID dripId, 2: Subscriber subscriber, 3: i64 changeTimeMillis, 4: bool addUser }
union CommandBody { 1: SendMessage sendMessage, 2: ControlDrip controlDrip, 3: AddDropDripSubscriber addDropDripSubscriber }
struct Command { 1: TUUID commandId, 2: Customer customer, 3: CommandBody body, 4: i64 timeSentMillis }

struct CommandStatistics {
  1: TUUID commandId, 2: CommandBody body, 3: i64 timeSentMillis, 4: i64 timeCompletedMillis,
  5: string status, 6: map<string, i64> messageStatusCount
}
struct CommandResponse { 1: bool success, 2: optional CommandWriterRejectedReason rejectedReason }
struct SubscriberActionResponse { 1: bool success, 2: optional CommandWriterRejectedReason rejectedReason }
struct CustomerActionResponse { 1: bool success, 2: optional CommandWriterRejectedReason rejectedReason }
struct KafkaWriterSuccess {}

struct ChromeSubscriptionDetails {}
struct FirefoxSubscriptionDetails {}
union SubscriptionDetails { 1: ChromeSubscriptionDetails chromeSubscriptionDetails, 2: FirefoxSubscriptionDetails firefoxSubscriptionDetails }
struct Subscription { 1: Subscriber subscriber, 2: SubscriptionDetails subscriptionDetails }
struct RemoveSubscription { 1: Subscriber subscriber, 2: SpecificMessageHandler handler }
struct AddSubscriberToSegment { 1: Subscriber subscriber, 2: string segment }
struct RemoveSubscriberFromSegment { 1: Subscriber subscriber, 2: string segment }
union SubscriberActionBody {
  1: Subscription subscription, 2: RemoveSubscription removeSubscription,
  3: AddSubscriberToSegment addSubscriberToSegment, 4: RemoveSubscriberFromSegment removeSubscriberFromSegment
}
struct SubscriberAction { 1: TUUID uuid, 2: SubscriberActionBody body }
struct CustomerAction { 1: TUUID uuid }

exception NoSuchCommand {}

service CommandInterpreter {
  CommandResponse runCommand(1: Command command),
  CommandStatistics getStatistics(1: TUUID commandId) throws (1: NoSuchCommand noSuchCommand),
  SubscriberActionResponse subscriberAction(1: SubscriberAction action),
  bool ping(),
  CustomerActionResponse customerAction(1: CustomerAction action)
}

service RouterToSenderService {
  list<MessageWithTimeout> requestMessages(1: i32 numMessages, 2: SpecificMessageHandler handler),
  bool messageResponse(1: FinalizedMessage finalizedMessage)
}
