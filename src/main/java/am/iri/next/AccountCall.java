/*
 * Builds and checks the signalling for a call that rings several devices at once. targets accepts
 * a device list only if it has one to six distinct ids, each passing LinkedOwnCopy.uuid, and
 * includes the primary device. offer reuses targets on the caller's own list, so the same limits
 * apply, then seals a separate copy of the offer for each device. It puts the primary's packet at
 * the top level and the others under extraOffers. authenticatedPeer checks a received envelope
 * against the stored call and returns its sender.
 */
package am.iri.next;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountCall {
  /**
   * Produces one sealed packet for a recipient; offer rejects any packet whose "recipient" differs
   * from the device it was sealed for.
   */
  interface Seal {
    JSONObject seal(String recipient, String id, JSONObject signal) throws Exception;
  }

  /**
   * "ok" must be Boolean.TRUE, so a string "true" fails. The order of the response is kept.
   * Example: devices ["a","b","a"] throws on the second "a", and ["a","b"] with primary "c" throws
   * missing_primary_call_target.
   */
  static List<String> targets(JSONObject response, String primary) throws Exception {
    JSONArray devices = response.getJSONArray("devices");
    if (!Boolean.TRUE.equals(response.opt("ok"))
      || devices.length() < 1
      || devices.length() > 6
      || !LinkedOwnCopy.uuid(primary)) throw new IllegalArgumentException("invalid_call_targets");
    LinkedHashSet<String> targets = new LinkedHashSet<>();
    for (int index = 0; index < devices.length(); index += 1) {
      String target = devices.getString(index);
      // A false return from add means the id is a duplicate.
      if (!LinkedOwnCopy.uuid(target) || !targets.add(target)) {
        throw new IllegalArgumentException("invalid_call_targets");
      }
    }
    if (!targets.contains(primary)) throw new IllegalArgumentException("missing_primary_call_target");
    return Collections.unmodifiableList(new ArrayList<>(targets));
  }

  static JSONObject offer(
    String call,
    String primary,
    boolean video,
    JSONObject signal,
    List<String> targets,
    Seal seal
  ) throws Exception {
    if (!LinkedOwnCopy.uuid(call)
      || !call.equals(signal.optString("call"))
      || !"offer".equals(signal.optString("action"))) {
      throw new IllegalArgumentException("invalid_call_offer");
    }
    // Wrapping the list as a response runs the same checks, so seven targets or a list without the
    // primary are refused here.
    List<String> checkedTargets = targets(
      new JSONObject().put("ok", true).put("devices", new JSONArray(targets)),
      primary
    );
    JSONArray extra = new JSONArray();
    JSONObject primaryPacket = null;
    for (String target : checkedTargets) {
      // Each device gets a fresh random id and its own parsed copy of the signal, so seal cannot
      // change the signal or another device's copy.
      JSONObject packet = seal.seal(target, UUID.randomUUID().toString(), new JSONObject(signal.toString()));
      if (!target.equals(packet.optString("recipient"))) {
        throw new IllegalArgumentException("wrong_call_envelope");
      }
      // targets guarantees the primary is listed, so primaryPacket is set once the loop ends, and
      // the primary never appears in extraOffers.
      if (primary.equals(target)) {
        primaryPacket = packet;
      } else {
        extra.put(new JSONObject().put("recipient", target).put("packet", packet));
      }
    }
    return new JSONObject()
      .put("id", call)
      .put("recipient", primary)
      .put("video", video)
      .put("packet", primaryPacket)
      .put("extraOffers", extra);
  }

  /**
   * The call id must match in both the stored call and the plaintext, and the outer action must
   * match the inner one. As the caller, the sender must be this account and the call's caller. On
   * an accountCalling call, the sender must be the callee and in peers, and must not send "offer";
   * if the sender is not this account, only "answer" is allowed. Otherwise the sender must be this
   * account and must not send "offer".
   */
  static String authenticatedPeer(
    JSONObject call,
    JSONObject envelope,
    JSONObject plaintext,
    String expectedCall,
    String account,
    boolean caller,
    Set<String> peers
  ) throws Exception {
    String sender = envelope.getString("sender");
    String action = envelope.getString("action");
    if (!LinkedOwnCopy.uuid(sender)
      || !expectedCall.equals(call.optString("id"))
      || !expectedCall.equals(plaintext.optString("call"))
      || !action.equals(plaintext.optString("action"))
      || !Arrays.asList("offer", "answer", "media", "end").contains(action)) {
      throw new IllegalArgumentException("invalid_call_signal");
    }
    if (caller) {
      if (!sender.equals(account) || !sender.equals(call.optString("caller"))) {
        throw new IllegalArgumentException("wrong_call_sender");
      }
    } else if (Boolean.TRUE.equals(call.opt("accountCalling"))) {
      if (!sender.equals(call.optString("callee")) || !peers.contains(sender) || "offer".equals(action)) {
        throw new IllegalArgumentException("unoffered_call_sender");
      }
      if (!sender.equals(account) && !"answer".equals(action)) {
        throw new IllegalArgumentException("call_answer_required");
      }
    } else if (!sender.equals(account) || "offer".equals(action)) {
      throw new IllegalArgumentException("wrong_call_sender");
    }
    return sender;
  }
}
