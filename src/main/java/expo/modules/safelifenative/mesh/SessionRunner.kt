/*
 * Drives one GATT mesh session. Incoming frames pass through a Reassembler and are decoded as
 * MeshMessage, and HELLO and END steer the handshake. Outgoing messages are split into MTU-sized
 * frames under a rolling 16-bit id. The initiator sends its payload when the peer's HELLO arrives
 * or after HELLO_WAIT_MS, then calls onDone once its END is sent and the peer's END is received.
 * The responder answers HELLO, uploads through MeshEngine.runSession, and then posts its payload
 * and END back onto the handler.
 */
package expo.modules.safelifenative.mesh

import android.os.Handler
import java.security.SecureRandom

/**
 * Role-aware mesh session state machine.
 * Initiator: HELLO → (wait peer HELLO) → DATA* → END → (wait peer END) → done.
 * Responder: waits HELLO → replies HELLO → upload + DATA* → END → done.
 */
class SessionRunner(
  val ctx: SessionCtx,
  private val handler: Handler,
  private val send: (ByteArray) -> Unit,
  private val onDone: () -> Unit,
) {
  private val reassembler = Reassembler { System.currentTimeMillis() }
  /**
   * The id starts at a random value and wraps at 0xffff to fit the frame's u16 field.
   */
  private var msgId = SecureRandom().nextInt(0xffff)
  var mtu = DEFAULT_MTU
  private var helloSent = false
  private var payloadSent = false
  private var endSent = false
  private var peerEnded = false
  private var done = false

  private fun sendMessage(msg: ByteArray) {
    // If split returns null, the message is dropped and the id does not advance.
    val frames = Frames.split(msgId, msg, mtu) ?: return
    msgId = (msgId + 1) and 0xffff
    frames.forEach { send(it) }
  }

  private fun sendHello() {
    if (helloSent) return
    helloSent = true
    sendMessage(MeshMessage.hello(MeshEngine.hello()).encode())
  }

  fun onFrame(frame: ByteArray) {
    if (done) return
    val msg = MeshMessage.decode(reassembler.feed(frame) ?: return) ?: return
    when (msg.kind) {
      1 -> { // HELLO
        MeshEngine.receive(ctx, msg)
        if (ctx.initiator) sendInitiatorPayload() else sendHello()
      }
      4 -> { // END
        peerEnded = true
        if (ctx.initiator) maybeDone() else finishResponder()
      }
      else -> MeshEngine.receive(ctx, msg)
    }
  }

  fun startInitiator() {
    sendHello()
    handler.postDelayed(helloTimeout, HELLO_WAIT_MS)
  }

  // Initiator: peer HELLO didn't arrive in time — send our own payload anyway.
  private val helloTimeout = Runnable { sendInitiatorPayload() }

  private fun sendInitiatorPayload() {
    handler.removeCallbacks(helloTimeout)
    // The HELLO and timeout paths both reach this method, and payloadSent lets only the first one
    // send.
    if (payloadSent || done) return
    payloadSent = true
    MeshEngine.applyAdvertFallback(ctx)
    MeshEngine.outgoing(ctx).forEach { sendMessage(it) }
    sendMessage(MeshMessage.end().encode())
    endSent = true
    maybeDone()
  }

  private fun finishResponder() {
    if (payloadSent || done) return
    payloadSent = true
    sendHello()
    MeshEngine.runSession {
      MeshEngine.uploadSession(ctx)
      handler.post {
        // The upload can finish after finish() has run, and this check stops a closed session from
        // sending.
        if (done) return@post
        MeshEngine.outgoing(ctx).forEach { sendMessage(it) }
        sendMessage(MeshMessage.end().encode())
        endSent = true
      }
    }
  }

  private fun maybeDone() {
    // Only the initiator completes here, and only after both its own END and the peer's END.
    if (ctx.initiator && endSent && peerEnded && !done) onDone()
  }

  fun finish() {
    if (done) return
    // Setting done first makes onFrame and any posted responder send stop at once.
    done = true
    handler.removeCallbacks(helloTimeout)
    MeshEngine.closeSession(ctx)
  }

  companion object {
    const val SESSION_TIMEOUT_MS = 20_000L
    const val HELLO_WAIT_MS = 4_000L
    const val DEFAULT_MTU = 23
    const val REQUEST_MTU = 517
  }
}
