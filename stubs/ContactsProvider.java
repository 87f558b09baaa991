// Stand-in for Android's contacts provider, which is part of the phone and which Robolectric does
// not have. It answers only the calls that ContactsActivity makes, from an in-memory SQLite
// database. Aggregation is not modelled: each raw contact is its own contact, so a raw contact's
// id is also its contact id and its lookup key is derived from it.
package stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.Map;

public class ContactsProvider extends ContentProvider
{
  private static final Map<Uri, String> DATA_KINDS = Map.of(Phone.CONTENT_URI, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_URI, Email.CONTENT_ITEM_TYPE);

  private SQLiteOpenHelper helper;

  @Override
  public boolean onCreate()
  {
    helper = new SQLiteOpenHelper(getContext(), null, null, 1)
    {
      @Override
      public void onConfigure(SQLiteDatabase db)
      {
        db.setForeignKeyConstraintsEnabled(true);
      }

      @Override
      public void onCreate(SQLiteDatabase db)
      {
        db.execSQL("CREATE TABLE raw_contacts (contact_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT, aggregation_mode INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER REFERENCES raw_contacts(contact_id) ON DELETE CASCADE, mimetype TEXT, data1 TEXT, data2 TEXT)");
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contact_id AS contact_id, 'key' || raw_contact_id AS lookup FROM data");
        db.execSQL("CREATE VIEW view_contacts AS SELECT r.contact_id AS _id, 'key' || r.contact_id AS lookup,"
            + " (SELECT data1 FROM data WHERE raw_contact_id = r.contact_id AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
            + " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r.contact_id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
            + " FROM raw_contacts r");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
      {
      }
    };
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    if (uri.equals(Contacts.CONTENT_URI))
    {
      return helper.getReadableDatabase().query("view_contacts", projection, selection, selectionArgs, null, null, sortOrder);
    }
    String kind = DATA_KINDS.get(uri);
    if (kind == null)
    {
      throw new UnsupportedOperationException(uri.toString());
    }
    // Phone and email rows here carry only the data columns plus contact_id and lookup, whereas
    // Android's provider also joins in contact columns such as display_name.
    return helper.getReadableDatabase().query("view_data", projection, DatabaseUtils.concatenateWhere("mimetype = ?", selection),
        DatabaseUtils.appendSelectionArgs(new String[] { kind }, selectionArgs), null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insertOrThrow(table(uri), null, values));
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    // The selection may name contact_id, which only the view has.
    return helper.getWritableDatabase().update(table(uri), values, "_id IN (SELECT _id FROM view_data WHERE " + selection + ")", selectionArgs);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    // Rows are removed at once here, and a raw contact's data rows go with it by cascade.
    // Android's provider, for a caller that is not a sync adapter, only marks a raw contact
    // deleted.
    return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
  }

  private static String table(Uri uri)
  {
    if (uri.equals(RawContacts.CONTENT_URI))
    {
      return "raw_contacts";
    }
    if (uri.equals(Data.CONTENT_URI))
    {
      return "data";
    }
    throw new UnsupportedOperationException(uri.toString());
  }

  /** Fills the provider as the phone's own contacts app would; an empty phone or email is left out. */
  public static void add(ContentResolver resolver, String name, String phone, String email)
  {
    ContentValues raw = new ContentValues();
    raw.put(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED);
    long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));
    String[][] rows = { { StructuredName.CONTENT_ITEM_TYPE, name }, { Phone.CONTENT_ITEM_TYPE, phone }, { Email.CONTENT_ITEM_TYPE, email } };
    for (String[] row : rows)
    {
      if (!row[1].isEmpty())
      {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, id);
        values.put(Data.MIMETYPE, row[0]);
        values.put(Data.DATA1, row[1]);
        resolver.insert(Data.CONTENT_URI, values);
      }
    }
  }

  @Override
  public String getType(Uri uri)
  {
    // Always null in this stub, whereas Android's contacts provider returns a MIME type for each
    // contact URI it serves.
    return null;
  }

  @Override
  public void shutdown()
  {
    helper.close();
  }
}
