namespace java com.bravevo.expeditor.webpushencryption

struct SingleRequest { 1: string uuid, 2: string userPublicKey, 3: string userAuth, 4: string payload }
struct BatchRequest { 1: string uuid, 2: list<SingleRequest> requests }
struct EncryptionFailure { 1: string message }
struct EncryptionResponse {
  1: string uuid, 2: binary cipherText, 3: string salt, 4: string localPublicKey,
  5: string cryptoKeyHeaderName, 6: string encodingHeader
}
struct BatchResponseItem { 1: optional EncryptionFailure failure, 2: optional EncryptionResponse response }
struct BatchResponse { 1: list<BatchResponseItem> responses }

service WebPushPayloadEncrypter {
  BatchResponse encryptBatchRequest(1: BatchRequest request)
}
