/*
 * Drives the clinic screens under Robolectric against the test server's Store: adding from Main's
 * right drawer or AddClinic, looking a clinic up by name, editing and deleting as registrar,
 * unadding as another adder, and opening the map. Clinics are usually seeded through the server
 * call rather than the screens. Each finished screen's result is handed back with backTo, and
 * awaitDialog waits for the progress dialog of the reload or lookup that follows. Assertions read
 * both the list rows as text and the Store's records, so every change must reach both the server
 * and the screen.
 */
package sg.com.dordabex.locum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import locum.server.Store;
import sg.com.dordabex.locum.ui.NavDrawerItem;

public class ClinicsTest extends LocumTestCase
{
	@Test
	public void twoClinicsAddedFromMainShowInTheList() throws Exception
	{
		Store.User alice = createUser("alice", "clinic manager");
		signIn(alice);
		Main main = openClinics();
		// A new clinic manager starts with an empty list, so the two rows below come only from
		// these adds.
		assertTrue(rows(main).isEmpty());

		addFromMain(main, "Sunrise Clinic", "1 Main St", "123456");
		addFromMain(main, "Harbour Clinic", "", "654321");

		// Rows read the name, then street, country and code joined by commas. The second clinic's
		// empty street is left out rather than shown as an empty part.
		assertEquals(Arrays.asList("Sunrise Clinic: 1 Main St, Singapore, 123456", "Harbour Clinic: Singapore, 654321"), rows(main));
		Store.Clinic sunrise = store.clinic("Sunrise Clinic");
		// The creating user becomes registrar and first adder. The zone comes from spinner
		// position 2, which addFromMain picks, and the contact is its fixed Dr Lim.
		assertEquals(alice.id, sunrise.registrar);
		assertEquals(Arrays.asList(alice.id), sunrise.adders);
		assertEquals("North Region", sunrise.addressZone);
		assertEquals("Dr Lim", sunrise.contactName);
	}

	@Test
	public void existingNameIsSuggestedFillsItsFieldsAndIsAddedToThisUsersListOnly() throws Exception
	{
		Store.User bob = createUser("bob", "clinic manager");
		addClinic(bob, "Sunrise Clinic");
		// The zone is changed in the Store directly, so the lookup below is seen copying the
		// server's value rather than a default.
		store.clinic("Sunrise Clinic").addressZone = "Central Region";
		Store.User alice = createUser("alice", "doctor");
		signIn(alice);
		AddClinic add = Robolectric.buildActivity(AddClinic.class).setup().visible().get();
		AutoCompleteTextView name = (AutoCompleteTextView) add.findViewById(R.id.addclinic_clinicname);
		EditText contact = (EditText) add.findViewById(R.id.addclinic_contact);
		Spinner zone = (Spinner) add.findViewById(R.id.addclinic_address_zone);
		// Position 4 is set first, so the later switch to Central Region proves the lookup
		// overwrote the spinner.
		zone.setSelection(4);
		assertEquals("West Region", zone.getSelectedItem());

		// An upper-case fragment from the middle of the name still suggests it, so matching
		// ignores both case and position.
		name.setText("RISE");
		waitFor(() -> name.getAdapter().getCount() == 1);
		assertEquals("Sunrise Clinic", name.getAdapter().getItem(0));

		// An unknown name is looked up, fails with the server's message in a toast, and leaves the
		// contact field editable.
		name.setText("Moon Clinic");
		add.findViewById(R.id.addclinic_clinicname_select).performClick();
		awaitDialog();
		assertEquals("Unable to get clinic detail : Clinic not found", ShadowToast.getTextOfLatestToast());
		assertTrue(contact.isEnabled());

		// A known name fills contact, street and zone from the server and locks the contact field.
		name.setText("Sunrise Clinic");
		add.findViewById(R.id.addclinic_clinicname_select).performClick();
		awaitDialog();
		assertEquals("Dr Lim", contact.getText().toString());
		assertEquals("1 Main St", text(add, R.id.addclinic_address_street));
		assertEquals("Central Region", zone.getSelectedItem());
		assertFalse(contact.isEnabled());

		// Submitting a clinic that already exists creates no second record. The registrar stays
		// bob, and alice is appended to the adders after him.
		add.findViewById(R.id.addclinic_submit).performClick();
		waitFor(add::isFinishing);
		assertEquals(1, store.clinics().size());
		assertEquals(bob.id, store.clinic("Sunrise Clinic").registrar);
		assertEquals(Arrays.asList(bob.id, alice.id), store.clinic("Sunrise Clinic").adders);
	}

	@Test
	public void aLookupRunningThroughARotationFillsTheNewScreen() throws Exception
	{
		addClinic(createUser("bob", "clinic manager"), "Sunrise Clinic");
		signIn(createUser("alice", "doctor"));
		ActivityController<AddClinic> add = Robolectric.buildActivity(AddClinic.class).setup().visible();
		AutoCompleteTextView name = (AutoCompleteTextView) add.get().findViewById(R.id.addclinic_clinicname);
		name.setText("Sunrise Clinic");
		waitFor(() -> name.getAdapter().getCount() == 1);
		// Robolectric filters suggestions on the main thread, so the name is cleared before the
		// rotation: the restored field then asks the held server for nothing.
		whileInFlight(() -> add.get().findViewById(R.id.addclinic_clinicname_select).performClick(), () -> {
			name.setText("");
			add.recreate();
		});
		// The dialog is captured after the rotation, so the wait covers the lookup's own progress
		// dialog. The contact is then read from the activity that replaced the first one.
		Dialog shown = ShadowDialog.getLatestDialog();
		waitFor(() -> !shown.isShowing());
		assertEquals("Dr Lim", text(add.get(), R.id.addclinic_contact));
	}

	@Test
	public void clinicWithoutNameOrContactIsRefusedBeforeAnyCall() throws Exception
	{
		signIn(createUser("alice", "doctor"));
		AddClinic add = Robolectric.buildActivity(AddClinic.class).setup().visible().get();
		((EditText) add.findViewById(R.id.addclinic_phone)).setText("61234567");
		((EditText) add.findViewById(R.id.addclinic_contact)).setText("Dr Lim");

		// With phone and contact filled but no name, the lookup is refused on the screen.
		add.findViewById(R.id.addclinic_clinicname_select).performClick();
		assertEquals("Please enter clinic name", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.addclinic_clinicname)).setText("  ");
		// A name of spaces only counts as empty, so the name is trimmed before this check.
		add.findViewById(R.id.addclinic_submit).performClick();
		assertEquals("Please enter clinic name", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.addclinic_clinicname)).setText("Sunrise Clinic");
		((EditText) add.findViewById(R.id.addclinic_contact)).setText("");
		// Once the name is valid, an empty contact is the next refusal.
		add.findViewById(R.id.addclinic_submit).performClick();
		assertEquals("Please enter contact name", ShadowToast.getTextOfLatestToast());

		// No dialog was ever shown and the activity stays open, so none of these refusals started
		// a server task.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(add.isFinishing());
		assertTrue(store.clinics().isEmpty());
	}

	@Test
	public void registrarsEditIsCheckedBySaverAndReachesServerAndList() throws Exception
	{
		Store.User alice = createUser("alice", "clinic manager");
		addClinic(alice, "Sunrise Clinic");
		addClinic(alice, "Harbour Clinic");
		signIn(alice);
		Main main = openClinics();
		ViewClinic view = openRow(main, 0);
		// As registrar, alice gets the edit item and no unadd button.
		assertEquals(View.GONE, view.findViewById(R.id.viewclinic_unadd).getVisibility());
		assertTrue(menuItemVisible(view, R.id.action_edit_clinic));

		EditClinic edit = openEdit(view);
		// Edit opens filled from the first row, Sunrise Clinic, with zone North Region as
		// addClinic sent it.
		assertEquals("Sunrise Clinic", text(edit, R.id.editclinic_clinicname));
		Spinner zone = (Spinner) edit.findViewById(R.id.editclinic_address_zone);
		assertEquals("North Region", zone.getSelectedItem());
		((EditText) edit.findViewById(R.id.editclinic_clinicname)).setText("Harbour Clinic");
		// Renaming onto Harbour Clinic, which exists, is refused by the server. The toast carries
		// the server's message and the editor stays open.
		shadowOf(edit).clickMenuItem(R.id.action_save_clinic);
		awaitDialog();
		assertEquals("Unable to save clinic : Another clinic has this name", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		((EditText) edit.findViewById(R.id.editclinic_clinicname)).setText("Sunrise Medical");
		((EditText) edit.findViewById(R.id.editclinic_contact)).setText("Dr Tan");
		// Position 4 is West Region, which is checked in the Store at the end.
		zone.setSelection(4);
		shadowOf(edit).clickMenuItem(R.id.action_save_clinic);
		waitFor(edit::isFinishing);
		assertEquals("Clinic saved!", ShadowToast.getTextOfLatestToast());
		// Handing the edit result back makes ViewClinic finish too, and handing that result back
		// to Main reloads the list.
		backTo(view, edit);
		assertTrue(view.isFinishing());
		backTo(main, view);
		awaitDialog();

		// The renamed clinic keeps its place ahead of Harbour Clinic.
		assertEquals(Arrays.asList("Sunrise Medical: 1 Main St, Singapore, 123456", "Harbour Clinic: 1 Main St, Singapore, 123456"), rows(main));
		Store.Clinic saved = store.clinic("Sunrise Medical");
		assertEquals("Dr Tan", saved.contactName);
		assertEquals("West Region", saved.addressZone);
	}

	@Test
	public void deleteAsksFirstThenRemovesTheClinic() throws Exception
	{
		Store.User alice = createUser("alice", "clinic manager");
		addClinic(alice, "Sunrise Clinic");
		signIn(alice);
		Main main = openClinics();
		ViewClinic view = openRow(main, 0);
		EditClinic edit = openEdit(view);

		// The first tap is answered with a confirmation dialog, and its negative button only
		// closes it.
		edit.findViewById(R.id.editclinic_submit).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the dismissal posted by the button click before isShowing is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(confirm.isShowing());
		assertEquals(1, store.clinics().size());

		edit.findViewById(R.id.editclinic_submit).performClick();
		// The second tap is answered through the same dialog reference. Its positive button
		// deletes, and the result chain through ViewClinic back to Main leaves an empty list.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(edit::isFinishing);
		backTo(view, edit);
		backTo(main, view);
		awaitDialog();

		assertTrue(rows(main).isEmpty());
		assertTrue(store.clinics().isEmpty());
	}

	@Test
	public void nonRegistrarSeesNoEditAndUnaddLeavesTheRegistrarsList() throws Exception
	{
		Store.User bob = createUser("bob", "clinic manager");
		addClinic(bob, "Sunrise Clinic");
		Store.User alice = createUser("alice", "doctor");
		// Posting the same name as alice returns 201 and adds her to the existing record rather
		// than creating another, so only one row shows.
		addClinic(alice, "Sunrise Clinic");
		signIn(alice);
		Main main = openClinics();
		assertEquals(Arrays.asList("Sunrise Clinic: 1 Main St, Singapore, 123456"), rows(main));
		ViewClinic view = openRow(main, 0);
		assertEquals("Sunrise Clinic", text(view, R.id.viewclinic_clinicname));
		// ViewClinic joins street, country and code with a comma and a line break, unlike the
		// single-line list row.
		assertEquals("1 Main St,\nSingapore,\n123456", text(view, R.id.viewclinic_clinicaddress));
		assertEquals("North Region", text(view, R.id.viewclinic_address_zone));
		assertFalse(menuItemVisible(view, R.id.action_edit_clinic));

		// The map button starts an ACTION_VIEW intent with a geo URI.
		view.findViewById(R.id.viewclinic_clinicmap).performClick();
		Intent geo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		assertEquals("geo", geo.getData().getScheme());
		// With activity checking on, Robolectric throws ActivityNotFoundException for an intent no
		// activity resolves. The screen answers that with the install toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		view.findViewById(R.id.viewclinic_clinicmap).performClick();
		assertEquals("Please install any maps application", ShadowToast.getTextOfLatestToast());

		assertEquals(View.VISIBLE, view.findViewById(R.id.viewclinic_unadd).getVisibility());
		// Unadd is shown to a non-registrar. It removes only alice from the adders and closes the
		// screen.
		view.findViewById(R.id.viewclinic_unadd).performClick();
		waitFor(view::isFinishing);
		assertEquals("Clinic unadded!", ShadowToast.getTextOfLatestToast());
		backTo(main, view);
		awaitDialog();

		assertTrue(rows(main).isEmpty());
		assertEquals(Arrays.asList(bob.id), store.clinic("Sunrise Clinic").adders);
	}

	@Test
	public void mapSearchesTheWholeAddressWithItsUnitNumber() throws Exception
	{
		signIn(createUser("alice", "doctor"));
		// The intent's data uses camel-case keys, unlike the lower-case keys of the server call in
		// addClinic.
		String clinic = "{\"clinicname\":\"Sunrise Clinic\",\"addressStreet\":\"1 Main St #05-12\",\"addressCountry\":\"Singapore\",\"addressCode\":\"123456\"}";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewClinic.class).putExtra("viewClinic", true).putExtra("data", clinic);
		ViewClinic view = Robolectric.buildActivity(ViewClinic.class, intent).setup().visible().get();
		view.findViewById(R.id.viewclinic_clinicmap).performClick();
		// The scheme-specific part is 0,0?q= followed by the whole multi-line address, unit number
		// #05-12 included.
		assertEquals("0,0?q=1 Main St #05-12,\nSingapore,\n123456", shadowOf(view).getNextStartedActivity().getData().getSchemeSpecificPart());
	}

	@Test
	public void listDownloadFailureIsTold() throws Exception
	{
		signIn(createUser("alice", "doctor"));
		// The changed stored password makes the download fail authentication. showedToast matches
		// any toast shown so far, not only the latest.
		AppDelegate.setPassword(prefs(), "wrong");
		openClinics();
		assertTrue(ShadowToast.showedToast("Unable to download clinics : Wrong user name or password"));
	}

	private Main openClinics()
	{
		// Drawer position 3 opens the clinics list, and awaitDialog lets its first download
		// finish.
		Main main = Robolectric.buildActivity(Main.class).setup().visible().get();
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
		awaitDialog();
		return main;
	}

	private void addFromMain(Main main, String name, String street, String code)
	{
		ListView right = (ListView) main.findViewById(R.id.right_drawer);
		// The add item is found by its title, so the helper does not depend on its place in the
		// right drawer.
		for (int i = 0; i < right.getAdapter().getCount(); i++) {
			if (((NavDrawerItem) right.getAdapter().getItem(i)).getTitle().equals(main.getString(R.string.action_add_clinic))) {
				right.performItemClick(null, i, i);
			}
		}
		AddClinic add = next(AddClinic.class);
		((EditText) add.findViewById(R.id.addclinic_clinicname)).setText(name);
		((EditText) add.findViewById(R.id.addclinic_contact)).setText("Dr Lim");
		((EditText) add.findViewById(R.id.addclinic_phone)).setText("61234567");
		((EditText) add.findViewById(R.id.addclinic_address_street)).setText(street);
		((EditText) add.findViewById(R.id.addclinic_address_code)).setText(code);
		((Spinner) add.findViewById(R.id.addclinic_address_zone)).setSelection(2);
		// All required fields are filled and the zone is at spinner position 2. The result is then
		// handed back to Main, whose reload awaitDialog waits for.
		add.findViewById(R.id.addclinic_submit).performClick();
		waitFor(add::isFinishing);
		assertEquals("Clinic added!", ShadowToast.getTextOfLatestToast());
		backTo(main, add);
		awaitDialog();
	}

	private ViewClinic openRow(Main main, int position)
	{
		ListView list = clinicList(main);
		// The row view is passed along with its position, as a real tap on the list would do.
		list.performItemClick(list.getChildAt(position), position, position);
		return next(ViewClinic.class);
	}

	private EditClinic openEdit(ViewClinic view)
	{
		shadowOf(view).clickMenuItem(R.id.action_edit_clinic);
		return next(EditClinic.class);
	}

	private ListView clinicList(Main main)
	{
		ListView list = ((MainClinicsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
		// populateItems lays the adapter's rows out as children, which getChildAt and
		// getChildCount need.
		shadowOf(list).populateItems();
		return list;
	}

	private List<String> rows(Main main)
	{
		ListView list = clinicList(main);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row reads as the name, a colon, then the address text.
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.clinicName)).getText() + ": "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.clinicAddress)).getText());
		}
		return rows;
	}

	/** Whether the action bar shows this item: the menu as the activity creates and prepares it. */
	private static boolean menuItemVisible(ViewClinic activity, int id)
	{
		RoboMenu menu = new RoboMenu(activity);
		// Both callbacks run on a fresh RoboMenu, since visibility may be set in either of them.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isVisible();
	}

	/** Hands the finished child's result to the activity that started it. */
	private static void backTo(Activity parent, Activity child)
	{
		// The child's own intent tells Robolectric which startActivityForResult request is being
		// answered.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Waits until the task's progress dialog, the latest dialog shown, is gone. */
	private static void awaitDialog()
	{
		waitFor(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The null check keeps waiting until some dialog has been shown, so a call made before
			// the task starts does not pass at once.
			return dialog != null && !dialog.isShowing();
		});
	}

	/** Adds a clinic through the server's call, as AddClinic sends it. */
	private static void addClinic(Store.User user, String name) throws Exception
	{
		// Every seeded clinic gets the same street, code, zone North Region and contact Dr Lim, in
		// the server's lower-case keys. 201 is returned even when the name already exists, which
		// the unadd test relies on.
		String body = "{\"clinicname\":\"" + name + "\",\"addressstreet\":\"1 Main St\",\"addresscountry\":\"Singapore\","
				+ "\"addresscode\":\"123456\",\"addresszone\":\"North Region\",\"contactname\":\"Dr Lim\",\"phonenumber\":\"61234567\"}";
		assertEquals(201, postAs(user.username, "api/clinics", body));
	}
}
