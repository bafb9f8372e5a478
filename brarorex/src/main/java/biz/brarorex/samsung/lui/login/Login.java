/*
 * Authenticates a user at the device's login panel and builds the JSON reply that tells the panel
 * what to show next. All the work runs in the instance initializer of the returned JSONObject. It
 * gets the DeviceSession and picks one server request from the command and the value container. It
 * then turns the server's status into a message, a target page, or saved state for the next
 * request. On a known username it loads the user's details, records the login on the session and
 * merges the success target's reply. When nothing has set a target, the failure target's reply is
 * merged instead. The value container keeps cardNo and idNumber between requests, so PIN entry,
 * new-PIN and card-association screens can finish a login that an earlier request started.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.Message;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Reference;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class Login extends BaseJsonCommandController {
    private static final Logger logger = Logger.getLogger(Login.class);

    /**
     * Targets are injected through the synchronized setters and must be set before a request
     * reaches the merge steps that use them.
     */
    private BaseJsonCommandController _successTarget;
    private BaseJsonCommandController _failureTarget;

    @Override
    synchronized JSONObject myPrepareContentsData(final JSONObject jsonCommand) {
        // The initializer runs while the object is being built, so the whole login happens before
        // this method returns. Inside it, put and has act on the reply object, not on this
        // controller.
        return new JSONObject() {
            {
                Resources rc = new Resources();
                try {
                    // The session is registered with rc so that the finally block releases it on
                    // every path, including exceptions.
                    final DeviceSession deviceSession = rc.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));

                    deviceSession.resetLogoutTimer();

                    // This stays null unless auto-login is configured or the server answers
                    // SUCCESS, and only a non-null value leads to the logged-in path further down.
                    String username = null;                 // will be set when have a username
                    String cardNo = deviceSession.getSwipedCardNo();
                    // The table is final so the anonymous ServerRunnable can fill it. The status
                    // handling afterwards reads its "status", "userName", "autoReleasedJobs" and
                    // "statusMessage" entries.
                    final Hashtable<String, Object> authResult = new Hashtable<String, Object>();
                    // With an auto-login username, no server authentication happens at all: the
                    // user is logged in by name, and the "ok" flag is not put here.
                    if (getValueContainer().get("autoLoginUsername") != null) {
                        username = getValueContainer().get("autoLoginUsername");
                        logger.debug("auto login: " + username);
                    } else {
                        // A swiped card is copied into the command, so the later checks for
                        // "cardNo" treat it as if the panel had sent it.
                        if (cardNo != null) {
                            // Add the card number to the JSON input
                            jsonCommand.put("cardNo", cardNo);
                        }

                        deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
                            @Override
                            public void run(ServerConnection serverConnection) throws ServerConnection.ConnectionException,
                                    InterruptedException {

                                // Only the first matching branch runs, so the order is the
                                // priority. Association comes first, then ID PIN reset, then card
                                // PIN reset, then a card in the command (an empty PIN), then the
                                // stored card plus cardPin, then username/password, then ID. If no
                                // branch matches, the table stays empty and no status case below
                                // applies.
                                if (getValueContainer().get("cardNo") != null && jsonCommand.has("assocUsername")) {
                                    logger.debug("Try associate card");
                                    authResult.put(
                                                   "status",
                                                   serverConnection.associateCardNoWithUserWithPassword(jsonCommand
                                                           .getString("assocUsername"),
                                                           jsonCommand.getString("assocPassword"),
                                                           getValueContainer().get("cardNo")));
                                } else if (getValueContainer().get("idNumber") != null && jsonCommand.has("newPin")) {
                                    logger.debug("Try reset ID PIN");
                                    authResult.putAll(serverConnection.resetUserIDPin(
                                                                                      getValueContainer().get("idNumber"),
                                                                                      jsonCommand.getString("newPin")));
                                } else if (getValueContainer().get("cardNo") != null && jsonCommand.has("newPin")) {
                                    logger.debug("Try reset card PIN");
                                    authResult.putAll(serverConnection.resetUserCardPin(
                                                                                        getValueContainer().get("cardNo"),
                                                                                        jsonCommand.getString("newPin")));
                                } else if (jsonCommand.has("cardNo")) {
                                    logger.debug("Authenticate user with card");
                                    authResult.putAll(serverConnection.authenticateUserWithCard(jsonCommand.getString("cardNo"), ""));
                                } else if (getValueContainer().get("cardNo") != null && jsonCommand.has("cardPin")) {
                                    logger.debug("Authenticate user with card and pin");
                                    authResult.putAll(serverConnection.authenticateUserWithCard(
                                                                                                getValueContainer().get("cardNo"),
                                                                                                jsonCommand.getString("cardPin")));
                                } else if (jsonCommand.has("username")) {
                                    logger.debug("Authenticate with username/password");
                                    authResult.putAll(serverConnection.authenticateUserWithPassword(
                                                                                                    jsonCommand.getString("username"),
                                                                                                    jsonCommand.getString("password")));
                                } else if (jsonCommand.has("idNumber")) {
                                    logger.debug("Authenticate with ID");
                                    // The PIN is optional here; when the command has none, an
                                    // empty string is sent.
                                    authResult.putAll(serverConnection.authenticateUserWithID(
                                                                                              jsonCommand.getString("idNumber"),
                                                                                              jsonCommand.has("pin") ? jsonCommand.getString("pin")
                                                                                                      : ""));
                                }

                            }
                        });

                        // These will be overridden as necessary 
                        put("ok", true);

                        // Literals are compared first, so a missing status matches no case. It
                        // then falls through with no target and ends at the failure target.
                        if ("SUCCESS".equals(authResult.get("status"))) {
                            
                            username = (String) authResult.get("userName");

                            // Example: a successful login that auto-released 3 jobs gets the
                            // autoRelease message with "3". A later association or new-PIN message
                            // replaces it, because put overwrites the same key.
                            if (authResult.get("autoReleasedJobs") != null && ((Integer) authResult.get("autoReleasedJobs")).intValue() > 0) {
                                logger.debug("Got auto-released");
                                String message = Message.getString("LoginProfile.autoRelease",
                                                                   authResult.get("autoReleasedJobs").toString());
                                put("message", message);
                            }

                            if (jsonCommand.has("assocUsername")) {
                                logger.debug("Successful association");
                                put("message", Message.getString("LoginProfile.cardAssociated"));
                            }

                            if (jsonCommand.has("newPin")) {
                                logger.debug("Successful new pin");
                                put("message", Message.getString("LoginProfile.newPinOk"));
                            }

                        } else if ("FAILED".equals(authResult.get("status"))) {
                            
                            logger.debug("authentication failed");
                            put("message", Message.getString("LoginProfile.invalidAuth"));
                            
                        } else if ("PIN_REQUIRED".equals(authResult.get("status"))) {
                            
                            logger.debug("pin required");
                            // The card is kept in the value container so the next request carrying
                            // cardPin matches the stored-card branch. An ID login gets only a
                            // prompt and no target, so the failure target's reply is merged later.
                            if (jsonCommand.has("cardNo")) {
                                getValueContainer().put("cardNo", jsonCommand.getString("cardNo"));
                                put("target", "/papercut/cardPin.xoa");
                            } else if (jsonCommand.has("idNumber")) {
                                put("message", Message.getString("LoginProfile.pinPrompt"));
                            } else {
                                logger.debug("authentication failed");
                                put("message", Message.getString("LoginProfile.invalidAuth"));
                            }
                            
                        } else if ("NEW_PIN_REQUIRED".equals(authResult.get("status"))) {
                            
                            logger.debug("new pin required");
                            // Keeping the card or ID lets the next request that carries newPin
                            // match one of the PIN-reset branches.
                            if (jsonCommand.has("cardNo")) {
                                getValueContainer().put("cardNo", jsonCommand.getString("cardNo"));
                            } else if (jsonCommand.has("idNumber")) {
                                getValueContainer().put("idNumber", jsonCommand.getString("idNumber"));
                            }
                            put("target", "/papercut/newPin.xoa");
                            
                        } else if ("USER_DISABLED".equals(authResult.get("status"))) {
                            
                            logger.debug("user disabled");
                            put("message", Message.getString("LoginProfile.userDisabled"));

                        } else if ("ACCESS_DENIED".equals(authResult.get("status"))) {
                            
                            logger.debug("access denied");
                            put("message", Message.getString("LoginProfile.accessDenied"));
                            
                        } else if ("UNKNOWN_CARD_REQUEST_ASSOCIATION".equals(authResult.get("status"))) {
                            
                            logger.debug("card request association");
                            // This reads the card from the command, which holds either the panel's
                            // value or the swiped card copied in earlier. The association branch
                            // later reads the stored copy together with assocUsername and
                            // assocPassword.
                            getValueContainer().put("cardNo", jsonCommand.getString("cardNo"));
                            put("target", "/papercut/cardAssociation.xoa");
                            
                        } else if ("UNKNOWN_CARD_INVALID_TYPE".equals(authResult.get("status"))) {
                            
                            logger.debug("invalid card type");
                            put("message", Message.getString("LoginProfile.invalidCardType"));

                        } else if ("INVALID_CREDENTIALS".equals(authResult.get("status"))) {
                            
                            logger.debug("invalid credentials on pin reset");
                            // For PIN-reset failures, the message shown is the server's own
                            // statusMessage text, not a local resource.
                            put("message", authResult.get("statusMessage"));

                        } else if ("INVALID_PIN".equals(authResult.get("status"))) {
                            
                            logger.debug("invalid pin on pin reset");
                            put("message", authResult.get("statusMessage"));
                            
                        }
                    }
                    if (username != null) {
                        logger.debug("Logged in as user: " + username);
                        // Reference carries the result out of the anonymous runnable; the second
                        // server call fetches the full user details.
                        final Reference<ServerConnection.UserDetails> userDetailsRef = new Reference<ServerConnection.UserDetails>();
                        final String un = username;
                        deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
                            @Override
                            public void run(ServerConnection serverConnection) throws ServerConnection.ConnectionException, InterruptedException {
                                userDetailsRef.value = serverConnection.getUserDetails(un);
                            }
                        });

                        // The password is recorded only when the command carried one. The card
                        // comes from the command, or else from the container, as after a card-PIN
                        // step.
                        deviceSession.updateLoggedInUser(userDetailsRef.value.userName,
                                                         jsonCommand.has("password") ? jsonCommand.getString("password") : null,
                                                         jsonCommand.has("cardNo") ? jsonCommand.getString("cardNo") : 
                                                             getValueContainer().get("cardNo"),
                                                         userDetailsRef.value.emailAddress);
                        getValueContainer().put("autoChargeToSharedWithId", userDetailsRef.value.autoChargeToSharedWithId);
                        // Permission flags are stored as "" when true and null when false, so
                        // whether a key is present tells the panels what the user may do.
                        getValueContainer().put("canChargePersonal", userDetailsRef.value.canChargePersonal ? "" : null);
                        getValueContainer().put("canChargeSharedFromList", userDetailsRef.value.canChargeSharedFromList ? "" : null);
                        getValueContainer().put("canChargeSharedWithCode", userDetailsRef.value.canChargeSharedWithCode ? "" : null);
                        getValueContainer().put("canColorCopy", userDetailsRef.value.canColorCopy ? "" : null);

                        // The success target's reply is copied key by key into this reply,
                        // overwriting any same-named keys such as message or target.
                        final JSONObject json = _successTarget.processCommand(jsonCommand);
                        // The anonymous Iterable only wraps json.keys() so it can be used in a
                        // for-each loop; it can be iterated only once.
                        for (String key: new Iterable<String>() {
                            @Override
                            public Iterator<String> iterator() {
                                return json.keys();
                            }
                        }) { 
                            put(key, json.get(key));
                        }
                    }
                } catch (Exception ex) {
                    logger.error(ex, ex);
                    put("message", Message.getString("LoginProfile.invalidAuth"));
                } finally {
                    rc.release();
                }
                // This catches every outcome that left no target: failures, errors, prompts without
                // a page, and successes whose success target set none.
                if (!has("target")) {
                    // Login failed, target to login failure panel
                    final JSONObject json = _failureTarget.processCommand(jsonCommand);
                    for (String key: new Iterable<String>() {
                        @Override
                        public Iterator<String> iterator() {
                            return json.keys();
                        }
                    }) { 
                        put(key, json.get(key));
                    }
                }
            }
        };
    }
    
    /**
     * The setters lock on the same monitor as myPrepareContentsData, so a target cannot change in
     * the middle of a request.
     */
    public synchronized void setSuccessTarget(BaseJsonCommandController controller) {
        _successTarget = controller;
    }
    
    public synchronized void setFailureTarget(BaseJsonCommandController controller) {
        _failureTarget = controller;
    }
}
