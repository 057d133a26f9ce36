/*
 * Robolectric tests that drive the contacts screens against the test server after logging in as
 * alice before each test. The helpers build on one another. shownPage finds the pager page on
 * screen, names and clickRow read and click its rows, and openDetails builds the details screen
 * from the intent a click starts. Robolectric starts no activity by itself, so each test builds
 * the next screen from the captured intent and pauses or restarts the earlier controllers to mimic
 * the back stack. Device contacts come from the DeviceContacts provider, read by running
 * LocalContactsFinderWorker inline.
 */
package com.galvevik.vera.ui;

import static com.galvevik.vera.ui.LoginScreensTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.galvevik.vera.AppTest;
import com.galvevik.vera.R;
import com.galvevik.vera.TestServer;
import com.galvevik.vera.core.device.LocalContactsFinderWorker;
import com.galvevik.vera.core.domain.Authentication;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.ui.activities.ContactCrudActivity;
import com.galvevik.vera.ui.activities.ContactDetailsActivity;
import com.galvevik.vera.ui.activities.ContactsActivity;
import com.galvevik.vera.ui.fragments.ContactsFragment;
import com.galvevik.vera.ui.fragments.ContactsPagerFragment;
import com.galvevik.vera.utils.Strings;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** The contacts screen, its search (directory and device contacts), details and personal contacts. */
@Config(qualifiers = "h1000dp") // the whole directory on screen
public class ContactsTest extends AppTest {

    /** The device's contacts provider with one contact, "Erik Device", that has a mobile number. */
    public static class DeviceContacts extends ContentProvider {

        /**
         * Returning true reports the provider as created, so the resolver will route queries to
         * it.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Holds the column values for the single row this query answers; it stays empty for
            // any other URI, giving an empty cursor.
            Map<String, Object> row = new HashMap<>();
            // The contacts URI always yields the one contact, whatever the selection or its
            // arguments are.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                row.put(ContactsContract.Contacts._ID, "71");
                row.put(ContactsContract.Contacts.DISPLAY_NAME, "Erik Device");
                row.put(ContactsContract.Contacts.LOOKUP_KEY, "lookup-71");
            } else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && "71".equals(args[0])) {
                // Phone rows answer only when the first selection argument is the contact's id
                // "71", so a phone query must pass non-null args.
                row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+4790007171");
                // The type is the mobile kind named in the class comment.
                row.put(ContactsContract.CommonDataKinds.Phone.TYPE, "2");
            }
            // Columns follow the caller's projection; a requested column the row lacks gets null
            // from the map.
            MatrixCursor cursor = new MatrixCursor(projection);
            // With no matching row the cursor has zero rows, e.g. a phone query for id "72".
            if (!row.isEmpty()) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider answers queries only; the write methods below change nothing and report
            // nothing done.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Runs before every test, so each one starts logged in with a fetched profile.
     */
    @Before
    public void loggedInAsAlice() {
        TestServer.fresh();
        // Stored credentials and the cached profile are reset before logging in again, so no test
        // inherits the state of the one before.
        new Credentials().resetCredentials(app());
        UserProfile.reset();
        // Lets the app query the device contacts provider, which the device-contact search needs.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // a touch screen: no view takes the focus by itself (else the search field would)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        app().getAuthentication().loginByUser("alice", "Alice2024", null);
        // Login completes asynchronously; the sticky State event carries the latest state, so
        // polling it sees the result even if it was posted before the check.
        waitFor("logged in", () -> {
            Authentication.State s = EventBus.getDefault().getStickyEvent(Authentication.State.class);
            return s != null && s.getState() == Authentication.State.STATE_LOGGED_IN;
        });
        UserProfile.fetch(app(), true);
        // Waits for restUriContact too, since the substitutes test builds a server path from it.
        waitFor("profile", () -> UserProfile.getCurrent() != null && UserProfile.getCurrent().restUriContact != null);
    }

    private static ContactsFragment shownPage(ContactsActivity activity) {
        ContactsPagerFragment pager = (ContactsPagerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.contacts_pager_fragment);
        // The pager keeps one fragment per tab; this returns the one on screen, so the helpers
        // read the tab just selected.
        return pager.getCurrentFragment();
    }

    /** The names on the rows of the page shown, top down. */
    private static List<String> names(ContactsActivity activity) {
        RecyclerView list = shownPage(activity).requireView().findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        // A list that is not visible counts as empty, as when the empty state hides it. Only
        // attached rows are read, which is why the config asks for a tall screen.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /** Opens the contacts screen on its All tab, its list loaded. */
    private ActivityController<ContactsActivity> openAllContacts() {
        // setup() takes the screen through create, start and resume before a tab is chosen.
        ActivityController<ContactsActivity> controller = Robolectric.buildActivity(ContactsActivity.class).setup();
        ContactsActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(ContactsPagerFragment.POS_ALL).select();
        // Alice Berg is a directory name, so seeing it means the All tab has loaded.
        waitFor("all contacts", () -> names(activity).contains("Alice Berg"));
        return controller;
    }

    private static void search(ContactsActivity activity, String text) {
        EditText field = activity.findViewById(R.id.search_field);
        // The field takes focus first, and the editor action fires the search as the keyboard's
        // search key would.
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Clicks the row showing the name; returns the screen it starts. */
    private static Intent clickRow(ContactsActivity activity, String name) {
        RecyclerView list = shownPage(activity).requireView().findViewById(R.id.list);
        // Only attached rows are searched; a missing name fails with the names that are shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                row.performClick();
                // The row may start its screen later. peek waits without consuming it, then
                // getNext consumes it, so later calls see only newer intents.
                waitFor("details opened", () -> shadowOf(activity).peekNextStartedActivity() != null);
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + name + " in " + names(activity));
    }

    private static ActivityController<ContactDetailsActivity> openDetails(Intent intent) {
        // Fails early if the click started some other screen.
        assertEquals(ContactDetailsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ContactDetailsActivity> controller = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup();
        // The loader disappearing is taken as the contact having finished loading.
        waitFor("contact shown", () -> controller.get().findViewById(R.id.dot_loader).getVisibility() == View.GONE);
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A GET through the app's own REST client, as the logged-in user. */
    private String serverGet(String path) {
        // The callback may run later; the reference carries the body back and the wait polls until
        // it is set.
        AtomicReference<String> body = new AtomicReference<>();
        RestClient.getInstance().executeGet(app(), path, null, new RestCallback() {
            @Override
            public void onSuccess(java.io.Reader reader) {
                body.set(Strings.getStringFromReader(reader));
            }
        });
        waitFor("server answer", () -> body.get() != null);
        return body.get();
    }

    @Test
    public void theAllTabListsTheDirectoryOfTheDataFile() {
        ContactsActivity activity = openAllContacts().get();

        List<String> names = names(activity);
        // Checks only the first three rows, in order; fewer than three rows makes subList throw.
        assertEquals(List.of("Alice Berg", "Bob Lund", "Carol Dahl"), names.subList(0, 3));
    }

    @Test
    public void theAllTabListsTheDirectoryAgainWhenTheScreenIsRecreated() {
        ActivityController<ContactsActivity> controller = openAllContacts();
        // the system recreates the screen, as when the device turns
        controller.recreate();
        ContactsActivity turned = controller.get();
        waitFor("all contacts again", () -> names(turned).contains("Alice Berg"));
    }

    @Test
    public void searchFindsTheDirectoryContactAndTheDeviceContact() {
        // Registers the fake under the contacts authority, so resolver queries for device contacts
        // reach DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        // the device contacts are read by the worker the screen queues; run here as WorkManager runs it
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        new LocalContactsFinderWorker(app(), params).doWork();

        // "erik" matches Erik Fjell from the directory and Erik Device from the provider; Bob Lund
        // staying out shows the list is filtered.
        search(activity, "erik");

        waitFor("both found", () -> names(activity).contains("Erik Fjell") && names(activity).contains("Erik Device"));
        assertFalse(names(activity).contains("Bob Lund"));
    }

    @Test
    public void detailsShowTheNumbersAndThePresence() {
        ContactsActivity contacts = openAllContacts().get();
        ContactDetailsActivity details = openDetails(clickRow(contacts, "Bob Lund")).get();

        assertEquals("Bob Lund", text(details, R.id.name));
        LinearLayout phones = details.findViewById(R.id.phone_list);
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < phones.getChildCount(); i++) {
            numbers.add(((TextView) phones.getChildAt(i).findViewById(R.id.phone_number)).getText().toString());
        }
        // Both of Bob Lund's numbers must appear; the message shows the numbers found if either is
        // missing.
        assertTrue(numbers.toString(), numbers.contains("+4721001002") && numbers.contains("+4790001002"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.availability).getVisibility());
        // The presence is compared with the app's own string, so the test does not depend on the
        // text in the resources.
        assertEquals(details.getString(R.string.text_presenceState_WORKING), text(details, R.id.availability));
    }

    @Test
    public void aPersonalContactIsCreatedEditedAndDeletedAndTheListFollows() {
        ActivityController<ContactsActivity> contactsController = openAllContacts();
        ContactsActivity contacts = contactsController.get();

        // create
        shadowOf(contacts).clickMenuItem(R.id.item_new_contact);
        // The menu item only records an intent; the form is built from it while the list screen is
        // paused and stopped, as it would be behind the form.
        Intent crudIntent = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ContactCrudActivity.class.getName(), crudIntent.getComponent().getClassName());
        contactsController.pause().stop();
        ActivityController<ContactCrudActivity> create = Robolectric.buildActivity(ContactCrudActivity.class, crudIntent).setup();
        ContactCrudActivity form = create.get();
        ((EditText) form.findViewById(R.id.new_contact_firstname)).setText("Anna");
        ((EditText) form.findViewById(R.id.new_contact_lastname)).setText("Ask");
        ((EditText) form.findViewById(R.id.new_contact_phone_number)).setText("+4791112233");
        press(form, R.id.new_contact_save);
        // Saving finishes the form and starts the details screen; the wait ends once the form is
        // finishing, and its intent is taken next.
        waitFor("created", form::isFinishing);
        Intent detailsIntent = shadowOf(form).getNextStartedActivity();
        create.pause().stop().destroy();

        ActivityController<ContactDetailsActivity> detailsController = openDetails(detailsIntent);
        ContactDetailsActivity details = detailsController.get();
        assertEquals("Anna Ask", text(details, R.id.name));

        // edit
        press(details, R.id.edit_contact);
        Intent editIntent = shadowOf(details).getNextStartedActivity();
        // The details screen goes to the background while the edit form, built from the edit
        // intent, is in front.
        detailsController.pause().stop();
        ActivityController<ContactCrudActivity> edit = Robolectric.buildActivity(ContactCrudActivity.class, editIntent).setup();
        EditText lastName = edit.get().findViewById(R.id.new_contact_lastname);
        assertEquals("Ask", lastName.getText().toString());
        lastName.setText("Aune");
        edit.get().findViewById(R.id.new_contact_save).performClick();
        waitFor("updated", edit.get()::isFinishing);
        edit.pause().stop().destroy();
        // Bringing details back must show the edited name, so it reloads the contact on return.
        detailsController.restart().resume();
        waitFor("edited name shown", () -> "Anna Aune".equals(text(details, R.id.name)));

        // The list is resumed to check that it picked up the new contact, then stopped again,
        // since the details screen is in front for the delete.
        contactsController.restart().resume();
        waitFor("list shows the new contact", () -> names(contacts).contains("Anna Aune"));
        contactsController.pause().stop();

        // delete
        press(details, R.id.delete_contact);
        // Delete first asks for confirmation; the positive button confirms, and the details screen
        // then finishes.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor("deleted", details::isFinishing);
        detailsController.pause().stop().destroy();

        contactsController.restart().resume();
        waitFor("list without it", () -> names(contacts).contains("Alice Berg") && !names(contacts).contains("Anna Aune"));
        // Checks on the server as well as on screen that the contact is gone from the directory.
        assertFalse(serverGet("/restletrouter/v2/mobile/directory/all/contacts").contains("Anna"));
    }

    @Test
    public void aContactSavedWithoutANumberShowsNoNumber() {
        ActivityController<ContactsActivity> contactsController = openAllContacts();
        ContactsActivity contacts = contactsController.get();
        shadowOf(contacts).clickMenuItem(R.id.item_new_contact);
        Intent crudIntent = shadowOf(contacts).getNextStartedActivity();
        contactsController.pause().stop();
        ActivityController<ContactCrudActivity> create = Robolectric.buildActivity(ContactCrudActivity.class, crudIntent).setup();
        ContactCrudActivity form = create.get();
        ((EditText) form.findViewById(R.id.new_contact_firstname)).setText("Anna");
        press(form, R.id.new_contact_save);
        waitFor("created", form::isFinishing);
        Intent detailsIntent = shadowOf(form).getNextStartedActivity();
        create.pause().stop().destroy();

        ContactDetailsActivity details = openDetails(detailsIntent).get();
        assertEquals("Anna", text(details, R.id.name));
        assertEquals(0, ((LinearLayout) details.findViewById(R.id.phone_list)).getChildCount());
    }

    @Test
    public void aContactIsAddedToTheSubstitutes() {
        ContactsActivity contacts = openAllContacts().get();
        ContactDetailsActivity details = openDetails(clickRow(contacts, "Bob Lund")).get();
        CheckBox substitute = details.findViewById(R.id.substitute_button);
        // Bob Lund starts out not being a substitute of alice.
        assertFalse(substitute.isChecked());

        // Tapping the row, not the box, toggles substitution; the loader hides when the server has
        // answered.
        press(details, R.id.substitute_layout);

        waitFor("saved", () -> details.findViewById(R.id.substitute_loading).getVisibility() == View.GONE);
        assertTrue(substitute.isChecked());
        String me = serverGet("/restletrouter/" + UserProfile.getCurrent().restUriContact);
        // (?s) lets the dots span line breaks. [^\]]* allows no closing bracket before the id, so
        // "substitutes":["IUser-1002"] matches, while "substitutes":[] followed later by
        // IUser-1002 does not.
        assertTrue(me, me.matches("(?s).*\"substitutes\":\\[[^\\]]*IUser-1002.*"));
    }

    @Test
    public void aSearchWithoutResultShowsTheEmptyState() {
        // No tab is selected here, so the search runs on whichever page the pager shows first.
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();

        search(activity, "zzzz");

        TextView empty = shownPage(activity).requireView().findViewById(R.id.text_contact_filter_information);
        waitFor("no result", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.contact_search_no_result), empty.getText().toString());
        // With no result the list is hidden, so names() would return an empty list.
        assertEquals(View.GONE, shownPage(activity).requireView().findViewById(R.id.list).getVisibility());
    }
}
