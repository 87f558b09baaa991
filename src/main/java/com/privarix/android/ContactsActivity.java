/*
 * Loads the device's contacts into shared static lists, then lets the user merge duplicates,
 * delete contacts that have no phone number, run a web search, read help, or get a random "guess"
 * toast. onCreate wires the buttons, loads the resource strings and starts GetAllContactsTask,
 * whose getAllContacts puts contacts with a phone number in contacts and the rest in
 * invalidContacts. Merge and delete build their lists, confirm in a dialog, delete in an
 * AsyncTask, then start GetAllContactsTask again so the lists match the provider. The guess button
 * posts a random code 0–3 to GuessHandler, which starts one of four tasks that toast a location,
 * the SIM number, a fixed message or a random contact's name.
 */
package com.privarix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

public class ContactsActivity extends Activity
{
  /**
   * Each progress dialog is created in a task's onPreExecute and dismissed in the same task's
   * onPostExecute, so the field must stay set between those two calls.
   */
  private ProgressDialog getContactsPD = null;
  private ProgressDialog removeDuplicatesPD = null;
  private ProgressDialog deleteInvalidContactsPD = null;
  private ProgressDialog getLocationPD = null;

  /**
   * Filled by initData from resources. guessPhone and guessLocation are used as String.format
   * patterns, and guessNothing is shown as it is.
   */
  private String guessPhone = "";
  private String guessLocation = "";
  private String guessNothing = "";

  /**
   * The lists are static, so they are shared by every instance of the activity and outlive a
   * recreated one. getAllContacts only appends to them; GetAllContactsTask clears them first.
   */
  public static ArrayList<Contact> contacts = new ArrayList<Contact>();
  public static ArrayList<Contact> invalidContacts = new ArrayList<Contact>();
  public static ArrayList<Contact> duplicatesContacts = new ArrayList<Contact>();

  /**
   * Created in initData during onCreate, so it is bound to the main thread, and handleMessage
   * starts its AsyncTasks from there.
   */
  private GuessHandler guessHandler = null;

  private Button searchBTN = null;
  private Button mergerBTN = null;
  private Button deleteBTN = null;
  private Button guessBTN = null;
  private Button helpBTN = null;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The window feature has to be requested before setContentView, or the platform throws.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.setContentView(R.layout.main);

    // initData runs after initWidget, but it still runs before any click can reach a listener, so
    // the guess strings and guessHandler are set by the time they are used.
    initWidget();
    initData();
    new GetAllContactsTask().execute((Void) null);
  }

  private void initWidget()
  {
    this.searchBTN = (Button)findViewById(R.id.search_btn);
    this.searchBTN.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Starts a web search for a fixed query string through whichever app handles
        // ACTION_WEB_SEARCH.
        Intent intent = new Intent();
        intent.setAction( Intent.ACTION_WEB_SEARCH);
        intent.putExtra( SearchManager.QUERY, "appmaker 智能通讯录助手");
        startActivity(intent);
      }
    });

    this.mergerBTN = (Button)findViewById(R.id.merger_btn);
    this.mergerBTN.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        String msg = "";
        // hasDuplicatesContacts rebuilds duplicatesContacts on each call, so the names listed here
        // come from the current contacts list.
        if (hasDuplicatesContacts())
        {
          msg += getResources().getString(R.string.has_duplicates_contacts) + "\r\n" + "姓名 ( ";
          // A contact that matches several later entries appears once per match. For example,
          // three identical entries give three names.
          for (Contact contact : duplicatesContacts)
          {
            msg += contact.name + " ";
          }
          msg += ")\n\r";
        }
        else
        {
          msg = getResources().getString(R.string.no_duplicates_contacts);
        }

        new AlertDialog.Builder(ContactsActivity.this)
        .setTitle("提示")
        .setMessage(msg)
        .setCancelable(true)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setPositiveButton("确定",
            new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            // The duplicate check runs again on confirm, rebuilding the list just before
            // RemoveDuplicatesTask deletes from contacts.
            if (hasDuplicatesContacts())
            {
              new RemoveDuplicatesTask().execute((Void) null);
            }
            else
            {
              dialog.dismiss();
            }
          }
        }).setNegativeButton("取消",
            new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.dismiss();
          }
        }).create().show();
      }
    });

    this.deleteBTN = (Button)findViewById(R.id.delete_btn);
    this.deleteBTN.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        String msg = "";
        // Unlike the merge check, this does not recompute anything. It reads invalidContacts as
        // the last GetAllContactsTask left it.
        if (hasInvalidContacts())
        {
          msg = getResources().getString(R.string.has_invalid_contacts) + "\n\r" + "姓名 ( ";
          for (Contact contact : invalidContacts)
          {
            msg += contact.name + " ";
          }
          msg += ")\n\r";
        }
        else
        {
          msg = getResources().getString(R.string.no_invalid_contacts);
        }

        new AlertDialog.Builder(ContactsActivity.this)
        .setTitle("提示")
        .setMessage(msg)
        .setCancelable(true)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setPositiveButton("确定",
            new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            // The deletion works on the invalidContacts list shown in the message above, unless a
            // reload has replaced it since.
            if (hasInvalidContacts())
            {
              new DeleteInvalidContactsTask().execute((Void) null);
            }
            else
            {
              dialog.dismiss();
            }
          }
        }).setNegativeButton("取消",
            new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.dismiss();
          }
        }).create().show();
      }
    });

    this.guessBTN = (Button)findViewById(R.id.guess_btn);
    this.guessBTN.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // getRandomInt(4) yields 0 to 3, one value for each case GuessHandler handles.
        Message msg = new Message();
        msg.what = getRandomInt(4);
        guessHandler.sendMessage(msg);
      }
    });

    this.helpBTN = (Button)findViewById(R.id.help_btn);
    this.helpBTN.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The help text comes from R.string.help_detail.
        new AlertDialog.Builder(ContactsActivity.this)
        .setTitle("帮助")
        .setMessage(R.string.help_detail)
        .setCancelable(true)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setPositiveButton("确定",
            new DialogInterface.OnClickListener()
        {
          // AlertDialog closes itself when a button is pressed, so these handlers need no body.
          @Override
          public void onClick(DialogInterface dialog, int id)
          {
          }
        }).setNegativeButton("取消",
            new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int id)
          {
          }
        }).create().show();
      }
    });
  }

  private void initData()
  {
    this.guessPhone = getResources().getString(R.string.guess_phone);
    this.guessLocation = getResources().getString(R.string.guess_location);
    this.guessNothing = getResources().getString(R.string.guess_nothing);
    this.guessHandler = new GuessHandler();
  }

  /**
   * Compares each pair (i, j) with j > i once and adds entry i for every later match. For entries
   * A, A, A, i=0 matches j=1 and j=2, and i=1 matches j=2, so the list holds three entries.
   */
  private boolean hasDuplicatesContacts()
  {
    duplicatesContacts.clear();
    for (int i = 0; i < contacts.size(); i++)
    {
      for (int j = i + 1; j < contacts.size(); j++)
      {
        // Names must be equal exactly, while phones are equal after hyphens are removed. For
        // example, "138-0013" and "1380013" match.
        if (contacts.get(i).name.equals(contacts.get(j).name) && stripHyphens(contacts.get(i).phone).equals(stripHyphens(contacts.get(j).phone)))
        {
          duplicatesContacts.add(contacts.get(i));
        }
      }
    }
    return duplicatesContacts.size() > 0;
  }

  private boolean hasInvalidContacts()
  {
    // Only reports the list filled by getAllContacts; it does not query the provider.
    return invalidContacts.size() > 0;
  }

  private void deleteInvalidContacts()
  {
    // Each contact ID gets its own delete batch, so a failure is logged for that ID and the loop
    // goes on to the rest.
    for (int i = 0; i < invalidContacts.size(); i++)
    {
      delete(invalidContacts.get(i).contactId);
    }
  }

  private void removeDuplicates()
  {
    // Uses the same pair test as hasDuplicatesContacts and deletes the earlier entry i of each
    // matching pair by its contact ID, leaving the last copy of a group untouched. The in-memory
    // list is not changed here; the reload that follows refreshes it.
    for (int i = 0; i < contacts.size(); i++)
    {
      for (int j = i + 1; j < contacts.size(); j++)
      {
        if (contacts.get(i).name.equals(contacts.get(j).name) && stripHyphens(contacts.get(i).phone).equals(stripHyphens(contacts.get(j).phone)))
        {
          System.out.println("TRACE--->>>" + contacts.get(i).name + "::" + contacts.get(j).name);
          System.out.println("TRACE--->>>" + contacts.get(i).contactId + "::" + contacts.get(j).contactId);
          // delete removes every raw contact with this CONTACT_ID, so two entries sharing one ID
          // would both go.
          delete(contacts.get(i).contactId);
        }
      }
    }
  }

  private String stripHyphens(String phone)
  {
    // The regex "\\-" matches a literal hyphen, so spaces and other separators are kept. "138
    // 0013" stays different from "1380013".
    return phone.replaceAll("\\-", "");
  }

  /**
   * Prints the lookup key of every phone row whose NUMBER equals the argument exactly, formatting
   * included. It returns nothing.
   */
  private void getLookupKeyByPhone(String phone)
  {
    Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    String[] columns = { ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY };
    String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + "=?";
    String[] selectionArgs = { phone };
    Cursor cursor = getContentResolver().query(uri, columns, selection, selectionArgs, null);
    while (cursor.moveToNext())
    {
      System.out.println("GET LOOKUP_KEY BY PHONE RESULT-->" + phone + ": " + cursor.getString(0));
    }
  }

  public void getAllContacts()
  {
    Uri uri = ContactsContract.Contacts.CONTENT_URI;
    // _ID is listed twice, so indexes 3 and 4 both read the contact ID. The code below uses index
    // 4 as contactId.
    String[] columns = { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts._ID, ContactsContract.Contacts._ID, };
    Cursor cursor = getContentResolver().query(uri, columns, null, null, null);
    while (cursor.moveToNext())
    {
      // HAS_PHONE_NUMBER is 0 or 1. Contacts flagged 0 go to invalidContacts with the two-argument
      // constructor, so their phone and email stay "".
      if (cursor.getInt(1) > 0)
      {
        String lookup_key = cursor.getString(2);
        System.out.println("_ID-->" + cursor.getString(3) + " DATA_ID-->" + cursor.getString(4) + " LOOKUP_KEY-->" + lookup_key + " NAME-->" + cursor.getString(0));
        // The contact ID kept here is what delete and update match against RawContacts.CONTACT_ID
        // and Data.CONTACT_ID.
        String contactId = cursor.getString(4);
        String name = cursor.getString(0);
        String phone = getPhoneByLookupKey(lookup_key);
        String email = getEmailByLookupKey(lookup_key);
        Contact contact = new Contact(contactId, name, phone, email);
        contacts.add(contact);
      }
      else
      {
        String contactId = cursor.getString(4);
        String name = cursor.getString(0);
        Contact contact = new Contact(contactId, name);
        invalidContacts.add(contact);
      }
    }
    // Runs on the background thread of GetAllContactsTask inside its lock. Each contact with a
    // phone number costs two more queries, one for the phone and one for the email.
    cursor.close();
  }

  public String getPhoneByLookupKey(String lookupKey)
  {
    // Stays "" when no phone row has this lookup key.
    String phone = "";
    Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    String[] columns = { ContactsContract.CommonDataKinds.Phone.NUMBER };
    String selection = ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + "=?";
    String[] selectionArgs = { lookupKey };
    Cursor cursor = getContentResolver().query(uri, columns, selection, selectionArgs, null);
    try
    {
      // Every row overwrites phone, so a contact with several numbers keeps the last one the
      // cursor returns. Exceptions while reading are printed and the value read so far is
      // returned.
      while (cursor.moveToNext())
      {
        phone = cursor.getString(0);
      }
    }
    catch (Exception e)
    {
      System.out.println("GET PHONE BY LOOKUP KEY RESULT --> FAILD");
    }
    finally
    {
      cursor.close();
    }

    return phone;
  }

  public String getEmailByLookupKey(String lookup_key)
  {
    String email = "";
    Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
    String selection = ContactsContract.Data.LOOKUP_KEY + "=?";
    String[] selectionArgs = { lookup_key };
    // A null projection returns all columns, so the email column is found by name with
    // getColumnIndex rather than by position.
    Cursor cursor = getContentResolver().query(uri, null, selection, selectionArgs, null);
    try
    {
      while (cursor.moveToNext())
      {
        // As with phone numbers, only the last email row is kept, and "" is returned when there is
        // none.
        email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
      }
    }
    catch (Exception e)
    {
      System.out.println("GET EMAIL BY LOOKUP KEY RESULT --> FAILD");
    }
    finally
    {
      cursor.close();
    }

    return email;
  }

  public void insert(String name, String phone, String email)
  {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

    // Account type and name are null, which makes a raw contact on the device with no sync
    // account. Aggregation is disabled so it is not joined to existing contacts.
    operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED).build());

    // The back reference to operation index 0 fills RAW_CONTACT_ID with the ID of the raw contact
    // inserted by the first operation, so all three data rows attach to it. The raw contact insert
    // must therefore stay first.
    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());

    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone).withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME).build());

    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Email.DATA, email).withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME).build());

    try
    {
      // The four operations go in one batch. A failure is caught, its stack trace and a message
      // are printed, and nothing is thrown to the caller.
      getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
      System.out.println("INSERT RESULT --> SUCCESS");
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
      System.out.println("INSERT RESULT --> FAILD");
    }
    catch (OperationApplicationException e)
    {
      e.printStackTrace();
      System.out.println("INSERT RESULT --> FAILD");
    }
  }

  public void delete(String contactId)
  {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    // The selection binds contactId as a parameter and matches all raw contacts aggregated under
    // that contact.
    operations.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI).withSelection(RawContacts.CONTACT_ID + "=?", new String[] { contactId }).build());
    try
    {
      getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
      System.out.println("DELETE RESULT --> SUCCESS");
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
      System.out.println("DELETE RESULT --> FAILD");
    }
    catch (OperationApplicationException e)
    {
      e.printStackTrace();
      System.out.println("DELETE RESULT --> FAILD");
    }
  }

  public void update(String contactId, String newPhone)
  {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    // The contact ID is bound through "?", while the MIME type is inlined as a quoted literal. The
    // update then rewrites the NUMBER of every phone row of that contact to newPhone.
    String selectPhone = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
    String[] phoneArgs = new String[] { contactId };
    operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(selectPhone, phoneArgs).withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, newPhone).build());
    try
    {
      getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
      System.out.println("UPDATE RESULT --> SUCCESS");
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
      System.out.println("UPDATE RESULT --> FAILD");
    }
    catch (OperationApplicationException e)
    {
      e.printStackTrace();
      System.out.println("UPDATE RESULT --> FAILD");
    }
  }

  public String getAddress(Context context)
  {
    // Latitude and longitude are each read separately from the last known location and passed to
    // ReverseGeocode.getFromLocation along with the constant 2. The result is returned unchanged.
    return ReverseGeocode.getFromLocation( getLatitude(context), getLongitude(context), 2);
  }

  public double getLatitude(Context context)
  {
    // This fallback is returned when no location is known or the lookup throws.
    double d = 39.0349986;

    try
    {
      LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      Location location = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);

      if (location == null)
      {
        // Falls back to the network provider's last fix when GPS has none. If both are null,
        // location.getLatitude() throws, the exception is caught, and the fallback stays.
        location = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      }
      d = location.getLatitude();
    }
    catch (Exception e)
    {
    }

    return d;
  }

  public double getLongitude(Context context)
  {
    // This fallback is returned on the same conditions as in getLatitude, one of which is that
    // both providers have no fix.
    double d = 117.715607;

    try
    {
      LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      Location location = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);

      if (location == null)
      {
        location = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      }
      d = location.getLongitude();
    }
    catch (Exception e)
    {
    }

    return d;
  }

  private String getPhoneFromSIM()
  {
    TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    try
    {
      String line1Number = telMgr.getLine1Number();
      // A null number makes equals throw. That is caught below and gives the same fallback string
      // as an empty number.
      if (!line1Number.equals(""))
      {
        return line1Number;
      }
      else
      {
        return "13000000000";
      }
    }
    catch (Exception e)
    {
      return "13000000000";
    }
  }

  private int getRandomInt(int max)
  {
    Random random = new Random();
    // nextInt() % max lies strictly between -max and max, and abs maps it to 0..max-1. For
    // example, -7 % 4 = -3, which gives 3.
    return Math.abs(random.nextInt() % max);
  }

  /**
   * The two-argument constructor leaves phone and email as "". getAllContacts uses it for contacts
   * without a phone number.
   */
  class Contact
  {
    private String name = "";
    private String phone = "";
    private String contactId = "";
    private String email = "";

    public Contact(String contactId, String name)
    {
      this.name = name;
      this.contactId = contactId;
    }

    public Contact(String contactId, String name, String phone, String email)
    {
      this.name = name;
      this.phone = phone;
      this.contactId = contactId;
      this.email = email;
    }
  }

  private class GetAllContactsTask extends AsyncTask<Void, Void, Void>
  {
    @Override
    protected Void doInBackground(Void... params)
    {
      // The lists are cleared and refilled under one lock in the background, so a load started by
      // a recreated activity never appends to the entries of a load still running or queued.
      synchronized (contacts)
      {
        contacts.clear();
        invalidContacts.clear();
        duplicatesContacts.clear();
        getAllContacts();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
      // Runs on the main thread after the lists are refilled, closing the dialog opened in
      // onPreExecute.
      getContactsPD.dismiss();
      super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute()
    {
      // Not cancelable, so the user waits until the load finishes.
      getContactsPD = ProgressDialog.show(ContactsActivity.this, " 请稍候", "正在读取通讯录...");
      getContactsPD.setCancelable(false);
      super.onPreExecute();
    }
  }

  private class RemoveDuplicatesTask extends AsyncTask<Void, Void, Void>
  {

    @Override
    protected Void doInBackground(Void... params)
    {
      // Deletes through the provider only, using the contacts list from the last load.
      removeDuplicates();
      return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
      removeDuplicatesPD.dismiss();
      Toast.makeText(ContactsActivity.this, "合并成功", Toast.LENGTH_LONG).show();
      // Reloads after the deletions so contacts, invalidContacts and duplicatesContacts match the
      // provider again.
      new GetAllContactsTask().execute((Void) null);
      super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute()
    {
      removeDuplicatesPD = ProgressDialog.show(ContactsActivity.this, "请稍候","正在合并...");
      removeDuplicatesPD.setCancelable(false);
      super.onPreExecute();
    }
  }

  private class DeleteInvalidContactsTask extends AsyncTask<Void, Void, Void>
  {

    @Override
    protected Void doInBackground(Void... arg0)
    {
      // Deletes by the IDs in invalidContacts from the last load.
      deleteInvalidContacts();
      return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
      deleteInvalidContactsPD.dismiss();
      Toast.makeText(ContactsActivity.this, "删除成功", Toast.LENGTH_LONG).show();
      // Reloads so that the deleted contacts leave invalidContacts.
      new GetAllContactsTask().execute((Void) null);
      super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute()
    {
      deleteInvalidContactsPD = ProgressDialog.show(ContactsActivity.this, "请稍候", "正在删除...");
      deleteInvalidContactsPD.setCancelable(false);
      super.onPreExecute();
    }
  }

  private class GuessHandler extends Handler
  {
    @Override
    public void handleMessage(Message msg)
    {
      // The codes match the range of getRandomInt(4): 0 for location, 1 for SIM number, 2 for the
      // fixed message, 3 for a random contact.
      switch (msg.what)
      {
      case 0:
        new GetLocationTask().execute((Void) null);
        break;
      case 1:
        new GetPhoneTask().execute((Void) null);
        break;
      case 2:
        new GetNothing().execute((Void) null);
        break;
      case 3:
        new GuessYourHoneyTask().execute((Void) null);
        break;
      // Codes outside 0–3 do nothing.
      default:
        break;
      }
    }
  }

  private class GetLocationTask extends AsyncTask<Void, Void, String>
  {
    @Override
    protected void onPreExecute()
    {
      // This dialog can be cancelled, unlike the contact-operation dialogs. onPostExecute still
      // dismisses it when the lookup returns.
      getLocationPD = ProgressDialog.show(ContactsActivity.this, "请稍候", "我猜...我猜...我猜...");
      getLocationPD.setCancelable(true);
      super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params)
    {
      return getAddress(ContactsActivity.this);
    }

    @Override
    protected void onPostExecute(String result)
    {
      getLocationPD.dismiss();
      // The address string is placed into the guessLocation format pattern.
      Toast.makeText(ContactsActivity.this, String.format(guessLocation, result), Toast.LENGTH_SHORT).show();
      super.onPostExecute(result);
    }
  }

  private class GetPhoneTask extends AsyncTask<Void, Void, String>
  {
    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params)
    {
      // Reads the line number on the background thread. The fallback string comes back when it is
      // empty or unavailable.
      return getPhoneFromSIM();
    }

    @Override
    protected void onPostExecute(String result)
    {
      Toast.makeText(ContactsActivity.this, String.format(guessPhone, result), Toast.LENGTH_SHORT).show();
      super.onPostExecute(result);
    }
  }

  private class GetNothing extends AsyncTask<Void, Void, Void>
  {
    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params)
    {
      return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
      // doInBackground does no work, so this toast appears right after the task starts.
      Toast.makeText(ContactsActivity.this, guessNothing, Toast.LENGTH_SHORT).show();
      super.onPostExecute(result);
    }
  }

  private class GuessYourHoneyTask extends AsyncTask<Void, Void, Void>
  {
    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params)
    {
      return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
      // With no contacts there is no one to name, and getRandomInt(0) would throw.
      if (contacts.isEmpty())
      {
        Toast.makeText(ContactsActivity.this, guessNothing, Toast.LENGTH_SHORT).show();
        return;
      }
      String your_honey = getResources().getText(R.string.your_honey).toString();
      // getRandomInt(contacts.size()) gives an index from 0 to size-1. For example, with 5
      // contacts it yields 0 to 4.
      String name = contacts.get(getRandomInt(contacts.size())).name;
      Toast.makeText(ContactsActivity.this, String.format(your_honey, name), Toast.LENGTH_SHORT).show();
      super.onPostExecute(result);

    }
  }
}
