/*
 * Registers a phone number for push notifications in two steps (send the number, then send the
 * code received by SMS) and deletes that registration afterwards. onCreate reads the registration
 * state, the FCM token, the phone number, the login and the password from the settings database.
 * fillData then uses the state to choose the label, the hint and the visible buttons. Each button
 * listener switches on the same state field. Its network requests run on a fresh single-thread
 * executor, POST a JSON body with digest authentication, and hand the HTTP status back to the main
 * thread through a Handler. A 204 changes the state, savePushNotificationSettings persists it and
 * fillData redraws the screen; most other statuses open an alert.
 */
package fr.norroto.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fr.norroto.library.networking.HttpDigestAuth;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen whose content and behaviour depend entirely on m_PushNotificationRegistrationState. Each
 * change of that field is followed by savePushNotificationSettings and, while the screen stays, by
 * fillData, so the database, the field and the visible controls stay in agreement.
 */
public class NotificationAccount extends Activity {
    static final int PROGRESS_CONNECTION_DIALOG = 0;
    static final int IDENTIFICATION_DIALOG = 1;
    static final int SERVICE_NOT_REACHABLE_DIALOG = 2;

    public final static int CONNECT_LIST = 1;
    public final static int RESULT_SAVE = 1;
    /**
     * Passed to setResult both when the back key is pressed and when the user confirms the
     * successful-registration dialog, so the caller gets the same code on both ways out.
     */
    public final static int RESULT_CANCEL = 2;

    private Button m_ButtonValidate;
    private Button m_ButtonCancel;
    private Button m_ButtonDelete;

    private EditText m_FieldPhoneNumber;

    private TextView m_LabelPhoneNumber;

    /**
     * Holds one of the Settings registration state constants. It is read from the database on
     * create and changed only by the response runnables and the Cancel listener. All of these run
     * on the main thread, so no locking is used around it.
     */
    private int m_PushNotificationRegistrationState;
    /**
     * Appended to the register path of all three requests, so every request addresses the
     * registration of this token. It is loaded and written back unchanged, since nothing in this
     * activity assigns it after loading.
     */
    private String m_PushNotificationFCMToken;
    /**
     * Set from the input field when the server accepts a number and sent again with the validation
     * code, because by then the field has been cleared for the code. Reset to an empty string on
     * cancel or deletion, and shown read-only in the registered state.
     */
    private String m_PushNotificationPhoneNumber;
    /**
     * Login and password are handed to HttpDigestAuth.openConnection for each request. They are
     * read from the database but savePushNotificationSettings never writes them back.
     */
    private String m_PushNotificationLogin;
    private String m_PushNotificationPassword;

    /**
     * Settings store taken from the application object in onCreate; every setting read and write
     * in this activity goes through it.
     */
    private DatabaseAdapter  m_DbHelper;
    private Application m_p_Application;

    private static final int TEXT_ENABLED_COLOR  = 0xffffffff;
    private static final int TEXT_DISABLED_COLOR = Color.argb(255, 140, 138, 140);

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        /* Affichage de l'activité en plein écran */
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // m_DbHelper must be set before loadPushNotificationSettings, which reads every setting
        // through it.
        m_p_Application = (Application) getApplication();
        m_DbHelper = m_p_Application.getM_DbModel();

        // Settings are loaded before the views are filled because fillData switches on the loaded
        // state and shows the loaded phone number. findViews must also run before fillData and
        // setListeners, since both use the button and field references it sets.
        loadPushNotificationSettings();

        /* Chargement des vues de l'activité */
        setContentView(R.layout.notification_account);
        setTitle(R.string.settings_advanced_account_title);

        /* Trouve les vues et les bouttons de l'activité */
        findViews();

        /* Rempli les champs texte et liens avec les valeurs dynamiques */
        fillData();

        /* Applique un listener aux vues */
        setListeners();
    }

    @Override
    protected void onResume() {
        // Paired with decCounterFocus in onPause, so each resume of this screen is balanced by
        // exactly one decrement on the same application object.
        m_p_Application.incCounterFocus();
        super.onResume();
    }

    @Override
    protected void onPause() {
        m_p_Application.decCounterFocus();
        super.onPause();
    }

    /**
     * Lier les vues de l'interface aux variables privées
     */
    private void findViews() {

        // The casts expect the layout ids to hold these widget types; any other type fails with a
        // ClassCastException while the activity is being created.
        m_LabelPhoneNumber = (TextView) findViewById(R.id.notificationAccountLabelPhoneNumber);
        m_FieldPhoneNumber = (EditText) findViewById(R.id.notificationAccountFieldPhoneNumber);
        m_ButtonValidate = (Button) findViewById(R.id.notificationAccountButtonValidate);
        m_ButtonCancel = (Button) findViewById(R.id.notificationAccountButtonCancel);
        m_ButtonDelete = (Button) findViewById(R.id.notificationAccountButtonDelete);
    }

    /**
     * Remplissage des variables dynamiques
     */
    private void fillData() {

        /* Boutons masqués par défaut, ils s'affichent en fonction de l'état */
        m_ButtonValidate.setVisibility(View.GONE);
        m_ButtonCancel.setVisibility(View.GONE);
        m_ButtonDelete.setVisibility(View.GONE);

        // All three buttons were hidden just above, so each case only has to show its own ones.
        // That lets fillData run again after any state change without leaving stale buttons. A
        // state matching none of the cases keeps every button hidden and leaves the label and
        // field as they were.
        switch (m_PushNotificationRegistrationState) {
            case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_NOT_REGISTERED:
                m_LabelPhoneNumber.setText(R.string.notification_account_title_not_registered);
                m_FieldPhoneNumber.setHint(R.string.notification_account_phone_number);
                // Clears earlier input, for example the number left in the field after Cancel or a
                // deletion brings the screen back to this state.
                m_FieldPhoneNumber.setText("");
                m_FieldPhoneNumber.setEnabled(true);
                m_FieldPhoneNumber.requestFocus();
                m_ButtonValidate.setVisibility(View.VISIBLE);
                break;
            // Same field, now used to type the SMS code instead of the number; the hint changes
            // but the number already sent is kept only in m_PushNotificationPhoneNumber.
            case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_VALIDATION_CODE:
                m_LabelPhoneNumber.setText(R.string.notification_account_title_validation_code);
                m_FieldPhoneNumber.setHint(R.string.notification_account_validation_code);
                m_FieldPhoneNumber.setText("");
                m_FieldPhoneNumber.setEnabled(true);
                m_FieldPhoneNumber.requestFocus();
                m_ButtonValidate.setVisibility(View.VISIBLE);
                m_ButtonValidate.setEnabled(true); // Etat enable à vérifier
                m_ButtonCancel.setVisibility(View.VISIBLE);
                break;
            case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_REGISTERED:
                m_LabelPhoneNumber.setText(R.string.notification_account_title_registered);
                // Registered state: the field shows the saved number and cannot be edited. The
                // Delete request later reads the number back from this field.
                m_FieldPhoneNumber.setText(m_PushNotificationPhoneNumber);
                m_FieldPhoneNumber.setEnabled(false);
                m_ButtonDelete.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Chargement des paramétrages en BDD
     */
    private void loadPushNotificationSettings() {
        // Keys must match those used in savePushNotificationSettings. An unset key yields whatever
        // the database helper returns for missing settings.
        m_PushNotificationRegistrationState = m_DbHelper.readIntSetting("push_notification_registration_state");
        m_PushNotificationFCMToken = m_DbHelper.readStringSetting("push_notification_fcm_token");
        m_PushNotificationPhoneNumber = m_DbHelper.readStringSetting("push_notification_phone_number");
        m_PushNotificationLogin = m_DbHelper.readStringSetting("push_notification_login");
        m_PushNotificationPassword = m_DbHelper.readStringSetting("push_notification_password");
    }

    /**
     * Sauvegarde des paramétrages en BDD
     */
    private void savePushNotificationSettings() {
        // Persists only the state, the token and the phone number. The login and password keep the
        // values read at load time.
        m_DbHelper.updateIntSetting("push_notification_registration_state", m_PushNotificationRegistrationState);
        m_DbHelper.updateStringSetting("push_notification_fcm_token", m_PushNotificationFCMToken);
        m_DbHelper.updateStringSetting("push_notification_phone_number", m_PushNotificationPhoneNumber);
    }

    /**
     * Listeners des vues, bouttons, etc
     */
    private void setListeners() {

        /**
         * Button Validate
         */
        m_ButtonValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button drives two steps. In NOT_REGISTERED it asks for an SMS code for the
                // typed number, and in VALIDATION_CODE it submits the typed code. In REGISTERED
                // fillData hides it, and the switch has no case for that state.
                switch (m_PushNotificationRegistrationState) {
                    case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_NOT_REGISTERED:
                        // Validation du numéro de portable
                        // TODO ajouter regex pour vérif numéro portable
                        if (TextUtils.isEmpty(m_FieldPhoneNumber.getText().toString())) {
                            // An empty field stops here with an alert. The break leaves the
                            // switch, so no request is built.
                            new AlertDialog.Builder(NotificationAccount.this)
                                    .setTitle(R.string.notification_account_alert_dialog_title_registration_error)
                                    .setMessage(R.string.notification_account_title_not_registered)
                                    .setPositiveButton(R.string.notification_button_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            m_FieldPhoneNumber.requestFocus();
                                        }
                                    })
                                    .show();
                            break;
                        }
                        else {
                            // The typed number is placed between blank lines above the
                            // confirmation text. For example, 0600000000 gives a newline, the
                            // number, two newlines, then the resource sentence.
                            String body = "\n"; // Padding du texte
                            body += m_FieldPhoneNumber.getText().toString();
                            body += "\n\n";
                            body += getResources().getString(R.string.notification_account_alert_dialog_body_confirm_phone_number);

                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(NotificationAccount.this);
                            alertBuilder.setTitle(R.string.notification_account_alert_dialog_title_confirm_phone_number)
                                    .setMessage(body)
                                    .setNegativeButton(R.string.notification_button_edit, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            m_FieldPhoneNumber.requestFocus();
                                        }
                                    })
                                    .setPositiveButton(R.string.notification_button_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The field and button are disabled while the request
                                            // runs, so the number being sent cannot be edited or
                                            // submitted again. The posted result runnable
                                            // re-enables both for every status.
                                            m_ButtonValidate.setEnabled(false); // disable
                                            m_FieldPhoneNumber.setEnabled(false); // disable

                                            // Network calls are not allowed on the Android main
                                            // thread. Each request therefore runs on its own
                                            // single-thread executor, shut down once the request
                                            // has run, and only the result is posted back.
                                            ExecutorService executorService = Executors.newSingleThreadExecutor();
                                            // Handler on the main looper, so the result runnable
                                            // may touch views and show dialogs.
                                            Handler uiHandler = new Handler(Looper.getMainLooper());
                                            // One-element array because anonymous classes can only
                                            // capture effectively final locals. The worker writes
                                            // slot 0 and the posted runnable reads it. It starts
                                            // at 0 and stays 0 when a ProtocolException,
                                            // MalformedURLException or JSONException is caught.
                                            final int[] responseCode = new int[1];

                                            /* Code exécuté à la suite du execute() */
                                            executorService.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    HttpURLConnection urlConnection = null;
                                                    try {
                                                        // The register path with the token appended is
                                                        // passed through the application's serviceAddress,
                                                        // and its result is the URL opened. All three
                                                        // requests here use this address and tell their
                                                        // purpose apart only by registration_code in the
                                                        // body.
                                                        URL url = new URL(m_p_Application.serviceAddress("https://alert.example/notification/push/register/" + m_PushNotificationFCMToken));

                                                        // Opens the POST with digest authentication using
                                                        // the stored credentials. setDoOutput must come
                                                        // before getOutputStream, or the body could not be
                                                        // written.
                                                        urlConnection = HttpDigestAuth.openConnection(url, "POST", m_PushNotificationLogin, m_PushNotificationPassword);
                                                        urlConnection.setRequestProperty("Content-Type", "application/json");
                                                        urlConnection.setDoOutput(true);

                                                        JSONObject jsonParam = new JSONObject();
                                                        jsonParam.put("registration_code", 1);  // 1 correspond à une inscription (demande de code validation par SMS)
                                                        jsonParam.put("id_brand", getResources().getInteger(R.integer.brand_id));
                                                        jsonParam.put("id_platform", 4);        // 4 correspond à Android
                                                        jsonParam.put("phone_number", m_FieldPhoneNumber.getText().toString());

                                                        // Writing the body and then calling getResponseCode
                                                        // sends the request and blocks this worker thread
                                                        // until a status arrives. Any IOException along the
                                                        // way, including no network, becomes -1 below.
                                                        urlConnection.getOutputStream().write(jsonParam.toString().getBytes(StandardCharsets.UTF_8));

                                                        responseCode[0] = urlConnection.getResponseCode();

                                                    } catch (ProtocolException e) {
                                                        e.printStackTrace();
                                                    } catch (MalformedURLException e) {
                                                        e.printStackTrace();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                        responseCode[0] = -1; // réseau indispo
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    } finally {
                                                        // urlConnection is still null when building the URL
                                                        // or opening the connection failed, hence the check
                                                        // before disconnecting.
                                                        if (urlConnection != null) {
                                                            urlConnection.disconnect();
                                                        }
                                                    }

                                                    /* Code à exécuter quand le résultat est envoyé au thread principal */
                                                    uiHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Runs on the main thread once the worker is done.
                                                            // The controls are re-enabled before the status is
                                                            // examined, so every outcome leaves them usable
                                                            // again.
                                                            m_ButtonValidate.setEnabled(true); // enable
                                                            m_FieldPhoneNumber.setEnabled(true); // enable
                                                            // A screen left meanwhile gets no dialog; a success is still saved
                                                            if (responseCode[0] != 204 && (isFinishing() || isDestroyed())) return;

                                                            // 204 moves on to the code step. 400, 404, 500 and
                                                            // any unlisted status, including 0 from the silently
                                                            // caught exceptions, show the internal-error text.
                                                            // 402 shows the SMS quota text, 422 the
                                                            // invalid-number text and -1 the no-network text.
                                                            // The default label placed before case -1 does not
                                                            // change which case matches.
                                                            switch (responseCode[0]) {
                                                                case 204:
                                                                    // inscrit mais besoin de confirmer par code reçu par SMS
                                                                    m_PushNotificationRegistrationState = Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_VALIDATION_CODE;
                                                                    // The number is copied from the field before it is
                                                                    // cleared two lines below, because the validation
                                                                    // request sends this saved copy and not the field.
                                                                    m_PushNotificationPhoneNumber = m_FieldPhoneNumber.getText().toString();
                                                                    // Saved even when the screen is finishing, because
                                                                    // the early return above lets 204 through. The next
                                                                    // opening of the screen then starts in the code
                                                                    // step.
                                                                    savePushNotificationSettings();
                                                                    m_FieldPhoneNumber.setText("");
                                                                    // Redraws the screen for VALIDATION_CODE: code hint,
                                                                    // empty field, Validate and Cancel visible.
                                                                    fillData();
                                                                    break;
                                                                case 400:
                                                                case 404:
                                                                case 500:
                                                                    new AlertDialog.Builder(NotificationAccount.this)
                                                                            .setTitle(R.string.notification_account_alert_dialog_title_registration_error)
                                                                            .setMessage(R.string.notification_http_internal_error)
                                                                            .setPositiveButton(R.string.notification_button_ok, new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                }
                                                                            })
                                                                            .show();
                                                                    break;
                                                                case 402:
                                                                    new AlertDialog.Builder(NotificationAccount.this)
                                                                            .setTitle(R.string.notification_account_alert_dialog_title_registration_error)
                                                                            .setMessage(R.string.notification_http_sms_quota)
                                                                            .setPositiveButton(R.string.notification_button_ok, new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                }
                                                                            })
                                                                            .show();
                                                                    break;
                                                                case 422:
                                                                    new AlertDialog.Builder(NotificationAccount.this)
                                                                            .setTitle(R.string.notification_account_alert_dialog_title_registration_error)
                                                                            .setMessage(R.string.notification_http_invalid_phone_number)
                                                                            .setPositiveButton(R.string.notification_button_ok, new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                }
                                                                            })
                                                                            .show();
                                                                    break;
                                                                default:
                                                                    new AlertDialog.Builder(NotificationAccount.this)
                                                                            .setTitle(R.string.notification_account_alert_dialog_title_registration_error)
                                                                            .setMessage(R.string.notification_http_internal_error)
                                                                            .setPositiveButton(R.string.notification_button_ok, new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                }
                                                                            })
                                                                            .show();
                                                                    break;
                                                                case -1:
                                                                    new AlertDialog.Builder(NotificationAccount.this)
                                                                            .setTitle(R.string.notification_account_alert_dialog_title_registration_error)
                                                                            .setMessage(R.string.network_not_found)
                                                                            .setPositiveButton(R.string.notification_button_ok, new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                }
                                                                            })
                                                                            .show();
                                                                    break;
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                            // shutdown lets the task already submitted finish and
                                            // then ends the executor's thread. Called right after
                                            // execute, it does not wait for the request and does
                                            // not block the click handler.
                                            executorService.shutdown();
                                        }
                                    })
                                    .show();
                        }
                        break;
                    case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_VALIDATION_CODE:
                        // Validation du code
                        if (TextUtils.isEmpty(m_FieldPhoneNumber.getText().toString())) {
                            // An empty code is ignored: break leaves the switch without a request
                            // or alert.
                            break;
                        }
                        else {

                            // Same executor and main-thread handler pattern as the number request,
                            // with a new executor and a new result slot for each click.
                            ExecutorService executorService = Executors.newSingleThreadExecutor();
                            Handler uiHandler = new Handler(Looper.getMainLooper());
                            final int[] responseCode = new int[1];
                            
                            /* Code exécuté à la suite du execute() */
                            executorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    HttpURLConnection urlConnection = null;
                                    try {
                                        // Same address as the number request; only
                                        // registration_code and the extra code field tell the
                                        // server this is the validation step.
                                        URL url = new URL(m_p_Application.serviceAddress("https://alert.example/notification/push/register/" + m_PushNotificationFCMToken));

                                        urlConnection = HttpDigestAuth.openConnection(url, "POST", m_PushNotificationLogin, m_PushNotificationPassword);
                                        urlConnection.setRequestProperty("Content-Type", "application/json");
                                        urlConnection.setDoOutput(true);

                                        JSONObject jsonParam = new JSONObject();
                                        jsonParam.put("registration_code", 2);  // 2 correspond à une validation de la saisie du code
                                        jsonParam.put("id_brand", getResources().getInteger(R.integer.brand_id));
                                        jsonParam.put("id_platform", 4);        // 4 correspond à Android
                                        // The saved number is sent, because the input field now
                                        // holds the code and not the number.
                                        jsonParam.put("phone_number", m_PushNotificationPhoneNumber);
                                        // parseInt turns the typed code into a JSON number, so
                                        // leading zeros are dropped: 0123 is sent as 123. A
                                        // non-numeric or out-of-range code throws
                                        // NumberFormatException. That happens after the connection
                                        // was opened and before any body is written, so finally
                                        // only disconnects it.
                                        jsonParam.put("sms_validation_code", Integer.parseInt(m_FieldPhoneNumber.getText().toString()));

                                        urlConnection.getOutputStream().write(jsonParam.toString().getBytes(StandardCharsets.UTF_8));

                                        responseCode[0] = urlConnection.getResponseCode();

                                    } catch (ProtocolException e) {
                                        e.printStackTrace();
                                    } catch (MalformedURLException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        responseCode[0] = -1; // réseau indispo
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (NumberFormatException e) {
                                        // A code that is not a number is a wrong code
                                        responseCode[0] = 422;
                                    } finally {
                                        if (urlConnection != null) {
                                            urlConnection.disconnect();
                                        }
                                    }

                                    /* Code à exécuter quand le résultat est envoyé au thread principal */
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A screen left meanwhile gets no dialog; a success is still saved
                                            if (responseCode[0] != 204 && (isFinishing() || isDestroyed())) return;

                                            // 204 completes registration. 400, 404 and 500 show
                                            // the internal-error text. 422, from the server or
                                            // from an unparsable code, shows the wrong-code text,
                                            // and -1 shows the no-network text. Any other status,
                                            // including 0, matches no case and shows nothing.
                                            switch (responseCode[0]) {
                                                case 204:
                                                    // inscrit et n'a plus besoin de confirmer par code reçu par SMS
                                                    m_PushNotificationRegistrationState = Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_REGISTERED;
                                                    // The registered state is saved before any dialog,
                                                    // so the registration is kept even if the activity
                                                    // is going away.
                                                    savePushNotificationSettings();
                                                    // The early return above lets 204 through for a
                                                    // finishing screen, so the dialog is skipped here
                                                    // instead of being shown on a window that is going
                                                    // away.
                                                    if (isFinishing() || isDestroyed()) break;
                                                    new AlertDialog.Builder(NotificationAccount.this)
                                                            .setTitle(R.string.notification_account_alert_dialog_title_registration_ok)
                                                            .setMessage(R.string.notification_account_alert_dialog_body_registered)
                                                            .setPositiveButton(R.string.notification_button_ok, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // Redirection vers le menu général
                                                                    Intent intent = new Intent();
                                                                    // Confirming the success dialog reports
                                                                    // RESULT_CANCEL and closes the activity; fillData is
                                                                    // not called for this state change.
                                                                    setResult(RESULT_CANCEL, intent);
                                                                    finish();
                                                                }
                                                            })
                                                            .show();
                                                    break;
                                                case 400:
                                                case 404:
                                                case 500:
                                                    new AlertDialog.Builder(NotificationAccount.this)
                                                            .setTitle(R.string.notification_account_alert_dialog_title_registration_error)
                                                            .setMessage(R.string.notification_http_internal_error)
                                                            .setPositiveButton(R.string.notification_button_ok, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                }
                                                            })
                                                            .show();
                                                    break;
                                                case 422:
                                                    new AlertDialog.Builder(NotificationAccount.this)
                                                            .setTitle(R.string.notification_account_alert_dialog_title_registration_error)
                                                            .setMessage(R.string.notification_http_wrong_validation_code)
                                                            .setPositiveButton(R.string.notification_button_ok, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                }
                                                            })
                                                            .show();
                                                    break;
                                                case -1:
                                                    new AlertDialog.Builder(NotificationAccount.this)
                                                            .setTitle(R.string.notification_account_alert_dialog_title_registration_error)
                                                            .setMessage(R.string.network_not_found)
                                                            .setPositiveButton(R.string.notification_button_ok, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                }
                                                            })
                                                            .show();
                                                    break;
                                            }
                                        }
                                    });
                                }
                            });
                            executorService.shutdown();
                        }
                        break;
                }
            }
        });

        /**
         * Button Cancel
         */
        m_ButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fillData shows Cancel only in VALIDATION_CODE. The NOT_REGISTERED case does
                // nothing, and any other state matches no case.
                switch (m_PushNotificationRegistrationState) {
                    case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_NOT_REGISTERED:
                        break;
                    case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_VALIDATION_CODE:
                        // Stoppe la procédure d'inscription et réinitialise les données
                        m_PushNotificationRegistrationState = Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_NOT_REGISTERED;
                        m_PushNotificationPhoneNumber = "";
                        savePushNotificationSettings();
                        m_FieldPhoneNumber.setText("");
                        fillData();
                        break;
                }
            }
        });

        /**
         * Button Delete
         */
        m_ButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only REGISTERED opens the confirmation. The other two states and any unknown
                // value fall into the empty cases that share default.
                switch (m_PushNotificationRegistrationState) {
                    case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_NOT_REGISTERED:
                    case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_VALIDATION_CODE:
                    default:
                        break;
                    case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_REGISTERED:
                        // The dialog has an empty title. Its Cancel button only closes it, and
                        // only OK starts the request.
                        new AlertDialog.Builder(NotificationAccount.this)
                                .setTitle("")
                                .setMessage(R.string.notification_account_alert_dialog_body_confirm_delete_phone_number)
                                .setNegativeButton(R.string.notification_button_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        //Rien faire
                                    }
                                })
                                .setPositiveButton(R.string.notification_button_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Same pattern as the other two requests: its own
                                        // executor, a main-thread handler and a one-slot result
                                        // written by the worker.
                                        ExecutorService executorService = Executors.newSingleThreadExecutor();
                                        Handler uiHandler = new Handler(Looper.getMainLooper());
                                        final int[] responseCode = new int[1];

                                        /* Code exécuté à la suite du execute() */
                                        executorService.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                HttpURLConnection urlConnection = null;
                                                try {
                                                    URL url = new URL(m_p_Application.serviceAddress("https://alert.example/notification/push/register/" + m_PushNotificationFCMToken));

                                                    urlConnection = HttpDigestAuth.openConnection(url, "POST", m_PushNotificationLogin, m_PushNotificationPassword);
                                                    urlConnection.setRequestProperty("Content-Type", "application/json");
                                                    urlConnection.setDoOutput(true);

                                                    JSONObject jsonParam = new JSONObject();
                                                    jsonParam.put("registration_code", 3);  // 3 correspond à une suppression de l'abonnement TODO A vérifier
                                                    jsonParam.put("id_brand", getResources().getInteger(R.integer.brand_id));
                                                    jsonParam.put("id_platform", 4);        // 4 correspond à Android
                                                    // In REGISTERED fillData filled this disabled field
                                                    // with the saved number, so the number sent here is
                                                    // the registered one.
                                                    jsonParam.put("phone_number", m_FieldPhoneNumber.getText().toString());

                                                    urlConnection.getOutputStream().write(jsonParam.toString().getBytes(StandardCharsets.UTF_8));

                                                    responseCode[0] = urlConnection.getResponseCode();

                                                } catch (ProtocolException e) {
                                                    e.printStackTrace();
                                                } catch (MalformedURLException e) {
                                                    e.printStackTrace();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    responseCode[0] = -1; // réseau indispo
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                } finally {
                                                    if (urlConnection != null) {
                                                        urlConnection.disconnect();
                                                    }
                                                }

                                                /* Code à exécuter quand le résultat est envoyé au thread principal */
                                                uiHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // A screen left meanwhile gets no dialog; a success is still saved
                                                        if (responseCode[0] != 204 && (isFinishing() || isDestroyed())) return;

                                                        // 204 resets to NOT_REGISTERED with an empty number.
                                                        // 400, 404 and 500 show the deletion-not-possible
                                                        // title with the internal-error text, and -1 shows
                                                        // the no-network text. Any other status, including 0
                                                        // and 422, matches no case and shows nothing.
                                                        switch (responseCode[0]) {
                                                            case 204:
                                                                // State and number are cleared together and saved
                                                                // before fillData, which then shows an empty number
                                                                // field with only Validate visible.
                                                                m_PushNotificationRegistrationState = Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_NOT_REGISTERED;
                                                                m_PushNotificationPhoneNumber = "";
                                                                savePushNotificationSettings();
                                                                m_FieldPhoneNumber.setText("");
                                                                fillData();
                                                                break;
                                                            case 400:
                                                            case 404:
                                                            case 500:
                                                                new AlertDialog.Builder(NotificationAccount.this)
                                                                        .setTitle(R.string.notification_account_alert_dialog_title_deletion_not_possible)
                                                                        .setMessage(R.string.notification_http_internal_error)
                                                                        .setPositiveButton(R.string.notification_button_ok, new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                // TODO A vérifier où il faut rediriger
                                                                            }
                                                                        })
                                                                        .show();
                                                                break;
                                                            case -1:
                                                                new AlertDialog.Builder(NotificationAccount.this)
                                                                        .setTitle(R.string.notification_account_alert_dialog_title_registration_error)
                                                                        .setMessage(R.string.network_not_found)
                                                                        .setPositiveButton(R.string.notification_button_ok, new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                            }
                                                                        })
                                                                        .show();
                                                                break;
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                        // Ends the executor once its single delete task has run;
                                        // the click handler returns without waiting.
                                        executorService.shutdown();
                                    }
                                })
                                .show();
                }
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On back the result is set to RESULT_CANCEL before the default key handling, so the
        // caller receives that code when the activity closes. Every other key passes straight to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // Bouton retour système
            Intent intent = new Intent();
            setResult(RESULT_CANCEL, intent);
        }
        return super.onKeyDown(keyCode, event);
    }



}
