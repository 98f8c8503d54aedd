/*
 * Drives the NotificationAccount screen under Robolectric against a local WebServices HTTP server,
 * whose address goes into the service_host setting before any screen is built. Each step types
 * into the phone field and clicks a button through tap, which hands back the dialog that click
 * raised; confirm then accepts that dialog and waits for the push_notification_registration_state
 * setting. The asserts show state 1 after a number is confirmed, 2 after the right validation
 * code, and 0 after cancel or delete. The server's log and its issued validation code let the
 * tests check what reached the server.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.WebServices;

@RunWith(RobolectricTestRunner.class)
public class NotificationAccountTest
{
	/**
	 * Typed as the number in every registration step and expected back from the
	 * push_notification_phone_number setting.
	 */
	private static final String NUMBER = "0612345678";

	private WebServices m_Services;
	private DatabaseAdapter m_Db;
	private NotificationAccount m_Account;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 with getPort read afterwards lets the server run on whatever port it was given,
		// so every host written below must use getPort.
		m_Services = new WebServices(0);
		m_Services.start();
		m_Db = ((Application) RuntimeEnvironment.getApplication()).getM_DbModel();
		// Written before any screen is built in the tests, so the requests the screen makes go to
		// this local server.
		m_Db.updateStringSetting("service_host", "http://127.0.0.1:" + m_Services.getPort());
		m_Db.updateStringSetting("push_notification_fcm_token", "token1");
	}

	@After
	public void tearDown()
	{
		m_Services.stop();
	}

	// Types the text and taps the button; returns the dialog that then shows, if any
	private AlertDialog tap(String text, int button)
	{
		// getLatestDialog keeps returning the last dialog shown, so a new dialog is told apart
		// from the old one by identity.
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		// A null text leaves the field untouched, for buttons such as delete that act on the
		// stored registration.
		if (text != null)
			((EditText) m_Account.findViewById(R.id.notificationAccountFieldPhoneNumber)).setText(text);
		m_Account.findViewById(button).performClick();
		// The wait's result is ignored: if no new dialog comes within 3000 ms, tap returns null
		// and the caller fails on it.
		Wait.until(() -> ShadowDialog.getLatestDialog() != before, 3000);
		return (AlertDialog) (ShadowDialog.getLatestDialog() != before ? ShadowDialog.getLatestDialog() : null);
	}

	private void confirm(AlertDialog dialog, int state)
	{
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Polls the stored state rather than reading it once, giving the request up to 3000 ms to
		// finish before the assert fails.
		assertTrue(Wait.until(() -> m_Db.readIntSetting("push_notification_registration_state") == state, 3000));
	}

	private String message(AlertDialog dialog)
	{
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void accountFromSettings() throws Exception
	{
		m_Db.updateStringSetting("push_notification_login", "user2");
		m_Db.updateStringSetting("push_notification_password", "secret2");
		// The server accepts only these digest credentials, so reaching state 1 shows the screen
		// took the login and password from settings.
		m_Services.setDigestCredentials("user2", "secret2");
		m_Account = Robolectric.buildActivity(NotificationAccount.class).setup().get();
		confirm(tap(NUMBER, R.id.notificationAccountButtonValidate), 1);
	}

	@Test
	public void registerValidateCancelAndDelete() throws Exception
	{
		m_Account = Robolectric.buildActivity(NotificationAccount.class).setup().get();
		int validate = R.id.notificationAccountButtonValidate;

		// An empty number raises a dialog without sending anything: the server log stays empty.
		assertEquals(m_Account.getString(R.string.notification_account_title_not_registered), message(tap("", validate)));
		assertEquals(0, m_Services.getLog().size());

		confirm(tap(NUMBER, validate), 1);
		assertEquals(NUMBER, m_Db.readStringSetting("push_notification_phone_number"));
		// Cancel needs no wait: the state is read right after the click and must already be 0.
		m_Account.findViewById(R.id.notificationAccountButtonCancel).performClick();
		assertEquals(0, m_Db.readIntSetting("push_notification_registration_state"));

		confirm(tap(NUMBER, validate), 1);
		// Reads the code the server issued for this number, so the test can send both a wrong and
		// a right one.
		int code = m_Services.getValidationCode(NUMBER);
		assertEquals(m_Account.getString(R.string.notification_http_wrong_validation_code), message(tap("12 34", validate)));
		// A wrong code of the same width: code + 1, except 9999, which becomes 1000 rather than
		// 10000; e.g. 4321 sends 4322.
		assertEquals(m_Account.getString(R.string.notification_http_wrong_validation_code), message(tap(String.valueOf(code == 9999 ? 1000 : code + 1), validate)));
		AlertDialog registered = tap(String.valueOf(code), validate);
		assertEquals(m_Account.getString(R.string.notification_account_alert_dialog_body_registered), message(registered));
		// tap already waited for the dialog, so the registered state is checked without another
		// wait.
		assertEquals(2, m_Db.readIntSetting("push_notification_registration_state"));
		registered.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the registered dialog closes the screen.
		assertTrue(Wait.until(() -> m_Account.isFinishing(), 1000));

		// Opened again: registered, the number shown
		m_Account = Robolectric.buildActivity(NotificationAccount.class).setup().get();
		// A newly built screen reads the stored number back into the field.
		assertEquals(NUMBER, ((EditText) m_Account.findViewById(R.id.notificationAccountFieldPhoneNumber)).getText().toString());

		// A stand-in that does not know the number (a fresh one) refuses the delete: state kept
		WebServices fresh = new WebServices(0);
		fresh.start();
		// Only the host changes; the stored state is still 2 going into the delete.
		m_Db.updateStringSetting("service_host", "http://127.0.0.1:" + fresh.getPort());
		AlertDialog confirmDelete = tap(null, R.id.notificationAccountButtonDelete);
		// Taken after the confirmation dialog is up, so the wait below looks for the answer dialog
		// that follows it.
		android.app.Dialog shown = ShadowDialog.getLatestDialog();
		confirmDelete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Wait.until(() -> ShadowDialog.getLatestDialog() != shown, 5000));
		fresh.stop();
		assertEquals(m_Account.getString(R.string.notification_account_alert_dialog_title_deletion_not_possible),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		assertEquals(2, m_Db.readIntSetting("push_notification_registration_state"));

		// Back to the server that holds the registration, so this delete goes through and the
		// state drops to 0.
		m_Db.updateStringSetting("service_host", "http://127.0.0.1:" + m_Services.getPort());
		confirm(tap(null, R.id.notificationAccountButtonDelete), 0);

		// With the server stopped, confirming a number ends in the network_not_found message and
		// the state stays 0.
		m_Services.stop();
		AlertDialog confirmNumber = tap(NUMBER, validate);
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		confirmNumber.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Wait.until(() -> ShadowDialog.getLatestDialog() != before, 5000));
		assertEquals(m_Account.getString(R.string.network_not_found), message((AlertDialog) ShadowDialog.getLatestDialog()));
		assertEquals(0, m_Db.readIntSetting("push_notification_registration_state"));

		// The screen left while the request runs: no dialog on it
		confirmNumber = tap(NUMBER, validate);
		android.app.Dialog left = ShadowDialog.getLatestDialog();
		confirmNumber.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Finishing right after the click: the wait must run out with no new dialog, so no answer
		// is shown on a finished screen.
		m_Account.finish();
		assertFalse(Wait.until(() -> ShadowDialog.getLatestDialog() != left, 2000));
	}
}
