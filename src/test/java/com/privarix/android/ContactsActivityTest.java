package com.privarix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest
{
  /**
   * Paused executor that takes AsyncTask's place. Nothing queued on it runs until Start.settle
   * drains it, so every launch or click must be followed by settle before results are checked.
   */
  private final PausedExecutorService executor = new PausedExecutorService();
  private ContactsActivity activity;

  /**
   * Registers a new provider, fills it and launches the activity; with no arguments the activity
   * starts on an empty contact list.
   */
  private void launch(String... contacts)
  {
    Start.fill(List.of(contacts));
    activity = Start.launch(executor);
  }

  /**
   * The returned dialog is only the latest one Robolectric has seen, so for a button that opens
   * none it may be an older dialog; the search test ignores it.
   */
  private AlertDialog press(int button)
  {
    activity.findViewById(button).performClick();
    Start.settle(executor);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private void answer(AlertDialog dialog, int button)
  {
    dialog.getButton(button).performClick();
    Start.settle(executor);
  }

  /**
   * Reads a private String field of the activity's contact objects, whose class the test does not
   * name; a renamed field fails with NoSuchFieldException.
   */
  private static String field(Object contact, String name) throws Exception
  {
    Field field = contact.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return (String) field.get(contact);
  }

  /** Each contact as "id name phone email". */
  private static List<String> read(List<?> contacts) throws Exception
  {
    List<String> rows = new ArrayList<>();
    for (Object contact : contacts)
    {
      // An empty field shows as nothing between two spaces, so a contact without phone or email
      // reads like "2 王五  ".
      rows.add(field(contact, "contactId") + " " + field(contact, "name") + " " + field(contact, "phone") + " " + field(contact, "email"));
    }
    return rows;
  }

  @Test
  public void startReadsContactsWithTheirLastPhoneAndSeparatesThoseWithout() throws Exception
  {
    Start.fill(List.of("张三,13800001111,zs@example.com", "王五,,ww@example.com"));
    // Raw contact 1 gets a second phone row after its first, so reading 13911112222 checks that
    // the last phone row wins.
    ContentValues second = new ContentValues();
    second.put(Data.RAW_CONTACT_ID, 1);
    second.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
    second.put(Phone.NUMBER, "13911112222");
    RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, second);
    activity = Start.launch(executor);
    assertEquals(List.of("1 张三 13911112222 zs@example.com"), read(ContactsActivity.contacts));
    // 王五 has an email in the provider, yet both phone and email read empty, so a contact without a
    // phone is kept without its email.
    assertEquals(List.of("2 王五  "), read(ContactsActivity.invalidContacts));
  }

  @Test
  public void rotatingWhileReadingReadsEachContactOnce() throws Exception
  {
    Start.fill(List.of("张三,13800001111,", "李四,13900002222,"));
    // recreate() runs before the executor is drained, so the rotation happens while the first read
    // is still queued; the two expected rows check that the list is not filled twice.
    ShadowPausedAsyncTask.overrideExecutor(executor);
    activity = Robolectric.buildActivity(ContactsActivity.class).setup().recreate().get();
    Start.settle(executor);
    assertEquals(List.of("1 张三 13800001111 ", "2 李四 13900002222 "), read(ContactsActivity.contacts));
  }

  private String lookupKey()
  {
    // Each test that calls this has a single contact, so the first row's key belongs to contact 1.
    try (Cursor cursor = activity.getContentResolver().query(Contacts.CONTENT_URI, new String[] { Contacts.LOOKUP_KEY }, null, null, null))
    {
      cursor.moveToFirst();
      return cursor.getString(0);
    }
  }

  @Test
  public void searchButtonStartsAWebSearchForTheApp()
  {
    launch();
    press(R.id.search_btn);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_WEB_SEARCH, intent.getAction());
    assertEquals("appmaker 智能通讯录助手", intent.getStringExtra(SearchManager.QUERY));
  }

  @Test
  public void helpButtonShowsTheHelpText()
  {
    launch();
    assertEquals(activity.getString(R.string.help_detail), shadowOf(press(R.id.help_btn)).getMessage().toString());
  }

  @Test
  public void mergeDeletesTheEarlierDuplicateAndReadsTheContactsAgain() throws Exception
  {
    // The first two contacts differ only in hyphens and so count as duplicates. Confirming deletes
    // contact 1 and reads the list again, which leaves ids 2 and 3.
    launch("张三,138-0000-1111,zs@example.com", "张三,13800001111,zs@example.com", "李四,13900002222,ls@example.com");
    AlertDialog dialog = press(R.id.merger_btn);
    assertEquals(activity.getString(R.string.has_duplicates_contacts) + "\r\n姓名 ( 张三 )\n\r", shadowOf(dialog).getMessage().toString());
    answer(dialog, DialogInterface.BUTTON_POSITIVE);
    assertEquals("合并成功", ShadowToast.getTextOfLatestToast());
    assertEquals(List.of("2 张三 13800001111 zs@example.com", "3 李四 13900002222 ls@example.com"), read(ContactsActivity.contacts));
    assertEquals(activity.getString(R.string.no_duplicates_contacts), shadowOf(press(R.id.merger_btn)).getMessage().toString());
  }

  @Test
  public void duplicatesNeedTheSameNameAndThePhoneWithoutHyphens() throws Exception
  {
    // Contacts 1 and 3 match once hyphens are dropped. 张四 differs in name, and "010 1234" against
    // "0101234" shows that a space is not dropped, so only contact 1 is deleted.
    launch("张三,138-0000-1111,", "张四,13800001111,", "张三,13800001111,", "张三,010 1234,", "张三,0101234,");
    answer(press(R.id.merger_btn), DialogInterface.BUTTON_POSITIVE);
    assertEquals(List.of("2 张四 13800001111 ", "3 张三 13800001111 ", "4 张三 010 1234 ", "5 张三 0101234 "), read(ContactsActivity.contacts));
  }

  @Test
  public void threeIdenticalContactsLeaveTheLastOne() throws Exception
  {
    launch("张三,13800001111,", "张三,13800001111,", "张三,13800001111,");
    AlertDialog dialog = press(R.id.merger_btn);
    // With three copies the name is listed three times, and the merge keeps only the highest id,
    // 3.
    assertEquals(activity.getString(R.string.has_duplicates_contacts) + "\r\n姓名 ( 张三 张三 张三 )\n\r", shadowOf(dialog).getMessage().toString());
    answer(dialog, DialogInterface.BUTTON_POSITIVE);
    assertEquals(List.of("3 张三 13800001111 "), read(ContactsActivity.contacts));
  }

  @Test
  public void cancelDeletesNothing() throws Exception
  {
    launch("张三,13800001111,", "张三,13800001111,", "王五,,");
    answer(press(R.id.merger_btn), DialogInterface.BUTTON_NEGATIVE);
    answer(press(R.id.delete_btn), DialogInterface.BUTTON_NEGATIVE);
    // Launching again reads the provider afresh, so the counts show that neither dialog's negative
    // button deleted a row.
    activity = Start.launch(executor);
    assertEquals(2, ContactsActivity.contacts.size());
    assertEquals(1, ContactsActivity.invalidContacts.size());
  }

  @Test
  public void deleteRemovesTheContactsWithoutAPhone() throws Exception
  {
    launch("李四,13900002222,", "王五,,ww@example.com", "赵六,,");
    AlertDialog dialog = press(R.id.delete_btn);
    // 王五 is listed although it has an email, so only a missing phone decides. The message opens
    // with "\n\r", whereas the duplicates message opens with "\r\n".
    assertEquals(activity.getString(R.string.has_invalid_contacts) + "\n\r姓名 ( 王五 赵六 )\n\r", shadowOf(dialog).getMessage().toString());
    answer(dialog, DialogInterface.BUTTON_POSITIVE);
    assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
    assertEquals(List.of("1 李四 13900002222 "), read(ContactsActivity.contacts));
    assertEquals(activity.getString(R.string.no_invalid_contacts), shadowOf(press(R.id.delete_btn)).getMessage().toString());
  }

  @Test
  public void insertAndUpdateReachTheProvider() throws Exception
  {
    launch();
    activity.insert("赵六", "13700003333", "zl@example.com");
    // The list is read again explicitly before it is checked.
    activity.getAllContacts();
    assertEquals(List.of("1 赵六 13700003333 zl@example.com"), read(ContactsActivity.contacts));
    // update takes the contact id as a string. The first contact added to an empty provider has id
    // 1.
    activity.update("1", "13700004444");
    assertEquals("13700004444", activity.getPhoneByLookupKey(lookupKey()));
  }
}
