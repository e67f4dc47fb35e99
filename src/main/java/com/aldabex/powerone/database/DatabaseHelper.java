/*
 * Manages the app's single SQLite database of templates and global variables. prepareDatabase
 * first puts the database file in place, either moved from the legacy path or copied from the
 * bundled asset. After a fresh asset copy it adds the favorite column and globals table, deletes
 * templates not named in the template_list string resource, and renumbers positions. Template
 * lists come from one shared cache guarded by _cachedTemplatesSync; insert, import, save and
 * delete paths set it to null so the next getTemplates reloads it. getInstance must run first with
 * a non-null context, because it sets the static paths the constructor reads.
 */
package com.aldabex.powerone.database;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.aldabex.powerone.R;
import com.aldabex.powerone.models.TemplateEditorModel;
import com.aldabex.powerone.templates.Template;
import com.aldabex.powerone.utils.DialogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared SQLiteOpenHelper. onCreate and onUpgrade do nothing, so the schema comes entirely
 * from the copied database file plus the statements in updateSchema.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // The Android's default system path of your application database.
    private static String DB_PATH;
    private static String OLD_DB_PATH;    // Legacy database path; a database found there is moved to DB_PATH.

    private static final String DB_NAME = "database.sqlite";

    /**
     * The %s is filled with the package name in getInstance; the trailing slash lets DB_NAME be
     * appended directly to build the legacy file path.
     */
    private static final String DB_PATH_FMT = Environment
            .getDataDirectory().getAbsolutePath()
            + "/data/%s/databases/";

    /**
     * Shared formatter for created_at and updated_at text written by getNowAsString; Locale.US
     * keeps the digits and separators fixed whatever the device language is.
     */
    private static final DateFormat DB_DATE_FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * With version 1 and empty create/upgrade callbacks, SQLiteOpenHelper does no schema work of
     * its own.
     */
    private static final int DB_VERSION = 1;

    /**
     * Action of the broadcast that performDelete sends; PERMALINK_EXTRA carries the deleted
     * template's permalink.
     */
    public static final String TEMPLATE_DELETED_INTENT = "com.aldabex.powerone.TEMPLATE_DELETED";
    public static final String PERMALINK_EXTRA = "permalink";
    private static final String TAG = "DatabaseHelper";

    /**
     * Created once by getInstance and then returned to every later caller, whatever context they
     * pass.
     */
    private static DatabaseHelper _instance = null;

    private final Context _context;
    /**
     * Becomes true once prepareDatabase has finished, whether or not anything was copied.
     */
    private boolean _databasePrepared = false;
    /**
     * Parsed lazily from the template_list resource by getTemplateOrder and then kept for the life
     * of the helper.
     */
    private List<String> _templateOrder;

    /**
     * Null means the list must be rebuilt from the database. When it is not null, getTemplates
     * returns this same list object to every caller, so callers share it.
     */
    private List<Template> _cachedTemplates = null;
    /**
     * Lock object for every read and write of _cachedTemplates.
     */
    private Object _cachedTemplatesSync = new Object();

    /**
     * Constructor Takes and keeps a reference of the passed context in order to
     * access to the application assets and resources.
     *
     * @param context
     */
    private DatabaseHelper(Context context) {
        // DB_PATH must already be set by getInstance; otherwise Java string concatenation turns
        // the null into the text "null" at the start of the name.
        super(context, DB_PATH + DB_NAME, null, DB_VERSION);
        this._context = context;
    }

    public static DatabaseHelper getInstance(Context context) {
        // Only the first call with a non-null context initialises the singleton; a null context
        // before that returns null.
        if (_instance == null && context != null) {
            // The legacy location is built from the package name, while the current one comes from
            // getDir, which makes a private "databases" directory if needed.
            OLD_DB_PATH = String.format(DB_PATH_FMT, context.getApplicationContext().getPackageName());
            DB_PATH = context.getDir("databases", Context.MODE_PRIVATE).getAbsolutePath();
            _instance = new DatabaseHelper(context);
        }
        return _instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) { }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /**
     * Returns false only when the database was freshly copied from the assets, and true when it
     * already existed or was moved from the legacy path. Schema changes, pruning and renumbering
     * run only in the fresh-copy case.
     */
    public boolean prepareDatabase() throws IOException {
        boolean wasPrepared = true;
        long start = System.currentTimeMillis();
        Log.v(TAG, "Starting database prep");
        if (createDatabase()) {
            wasPrepared = false;
            // The order matters: updateTemplateOrder calls getTemplates, whose query reads the
            // favorite column that updateSchema adds. Pruning comes before renumbering so that
            // only the kept templates receive positions.
            updateSchema();
            removeTemplates();
            updateTemplateOrder();
        } else {
            Log.v(TAG, "Database already prepped");
        }

        long elapsed = System.currentTimeMillis() - start;
        Log.v(TAG, "Finshed database prep: " + elapsed + "ms");
        // Set even when nothing was done, so isDatabasePrepared reports that prep has run, not
        // that a copy happened.
        _databasePrepared = true;
        return wasPrepared;
    }

    public boolean isDatabasePrepared() { return _databasePrepared; }
    
    /**
     * Puts the database in place if it is not there yet.
     * <p/>
     * 
     * @return boolean True if a fresh copy was made from the assets, false if
     *         the database already existed or was moved from the old location.
     * @throws IOException
     *             If there is any problem copying the db.
     */
    private boolean createDatabase() throws IOException {

        // Only checks that the file is present; its content is not validated.
        boolean dbExist = isDatabaseCopied();

        if (!dbExist) {
            // Passes on copyDatabase's result: true for an asset copy, false for a move from the
            // legacy path.
            return copyDatabase();
        }

        return false;
    }

    /**
     * Check if the database already exist to avoid re-copying the file each
     * time you open the application.
     * <p/>
     * 
     * @return true if it exists, false if it doesn't
     */
    private boolean isDatabaseCopied() {
        // Uses the same path string that the constructor gives to SQLiteOpenHelper, so the check
        // and the opened database agree.
        String dbPath = DB_PATH + DB_NAME;
        File file = new File(dbPath);
        return file.exists();
    }

    /**
     * Copies the database from the old location, or else from the assets
     * folder, to the database path. This is done by transferring byte stream.
     * <p/>
     * 
     * @return true if a copy was made from the assets, false if picking up the old version.
     * @throws IOException
     *             If there is any problem copying the database.
     */
    private boolean copyDatabase() throws IOException {
        boolean created = false;
        boolean deleteOld = false;

        // Open your local db as the input stream.
        InputStream inFile;
        // A file at the legacy path takes precedence over the bundled asset, so existing user data
        // is carried over instead of being replaced.
        File oldDatabase = new File(OLD_DB_PATH + DB_NAME);
        if (oldDatabase.exists()) {
            inFile = new FileInputStream(oldDatabase);
            deleteOld = true;
        } else {
            inFile = _context.getAssets().open(DB_NAME);
        }

        // if the path doesn't exist first, create it
        File dir = new File(DB_PATH);
        // mkdir creates only the last directory in the path, and its result is not checked; the
        // FileOutputStream below throws if the directory is still missing.
        if (!dir.exists()) {
            dir.mkdir();
        }

        // Path to the just created empty db
        String outFileName = DB_PATH + DB_NAME;

        // Open the empty db as the output stream
        OutputStream outFile = new FileOutputStream(outFileName);

        // Transfer bytes from the input file to the output file
        byte[] buffer = new byte[1024];
        int length;
        try {
            // read returns -1 at end of stream, which ends the loop; data moves in chunks of up to
            // 1024 bytes.
            while ((length = inFile.read(buffer)) > 0) {
                outFile.write(buffer, 0, length);
            }

            outFile.flush();
        } finally {
            // Close the streams, also when the copy fails
            outFile.close();
            inFile.close();
        }

        // Reached only if the copy finished without an exception, so the legacy file is deleted
        // only after its bytes are written to the new location.
        if (deleteOld) {
            oldDatabase.delete();
        } else {
            created = true;
        }

        return created;
    }

    /**
     * Both statements assume a freshly copied asset database without the favorite column or the
     * globals table. prepareDatabase calls this only right after such a copy, since SQLite rejects
     * adding an existing column or creating an existing table.
     */
    private void updateSchema() {
        String query = "alter table tmps add column favorite tinyint(1) default 0";
        getWritableDatabase().execSQL(query);

        query = "create table globals (variable text, value text)";
        getWritableDatabase().execSQL(query);

    }

    /**
     * Forces the next getTemplates call to query the database again.
     */
    public void clearTemplateListCache() {
        synchronized(_cachedTemplatesSync) {
            _cachedTemplates = null;
        }
    }

    /**
     * Deletes every tmps row whose permalink is not listed in the template_list resource.
     */
    private void removeTemplates() {
        String query = buildDeleteTemplateQuery();
        getWritableDatabase().execSQL(query);
    }

    /**
     * Builds a literal IN list from the configured ids. For ids "a" and "b" the result is: delete
     * from tmps where permalink not in ('a','b').
     */
    private String buildDeleteTemplateQuery() {
        List<String> templateIds = getTemplateOrder();
        StringBuilder sb = new StringBuilder();
        for (String templateId : templateIds) {
            if (sb.length() == 0) {
                sb.append("delete from tmps where permalink not in (");
            } else {
                sb.append(",");
            }
            sb.append("'").append(templateId).append("'");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Sorts by index in the template_list resource when both templates are listed; otherwise it
     * falls back to their stored position. Positions 0, 10, 20 and so on are then written in that
     * order. For example, with list "b, a", template b gets 0 and a gets 10.
     */
    private void updateTemplateOrder() {
        List<Template> templates = getTemplates();

        final List<String> templateOrder = getTemplateOrder();

        Collections.sort(templates, new Comparator<Template>() {
            @Override
            public int compare(Template lhs, Template rhs) {
                int lhi = templateOrder.indexOf(lhs.getPermalink());
                int rhi = templateOrder.indexOf(rhs.getPermalink());

                if (rhi >= 0 && lhi >= 0) {
                    return lhi < rhi ? -1 : 1;
                }
                return lhs.getPosition() < rhs.getPosition() ? -1 : 1;
            }
        });

        // A step of 10 leaves gaps between neighbours, and getNextPosition's max + 1 still lands
        // after the last one.
        int position = 0;
        for (Template t : templates) {
            updateTemplateOrder(t, position);
            position += 10;
        }
    }

    /**
     * Writes a single row's position; the cached list and its Template objects are not touched
     * here.
     */
    private void updateTemplateOrder(Template t, int position) {
        String query = "update tmps set position=? where permalink=?";
        getWritableDatabase().execSQL(query, new Object[] { position, t.getPermalink() });
    }

    /**
     * Splits the comma-separated resource and trims each entry, so "a, b" becomes ["a", "b"] and
     * matches stored permalinks without spaces.
     */
    private List<String> getTemplateOrder() {
        if (_templateOrder == null) {
            String[] templateIds = _context.getString(R.string.template_list).split(",");
            _templateOrder = new ArrayList<String>(templateIds.length);
            for (int i = 0; i < templateIds.length; ++i) {
                _templateOrder.add(templateIds[i].trim());
            }
        }
        return _templateOrder;
    }

    /**
     * Get a list of all templates as loaded from the database.
     * @return A list of templates.
     */
    public List<Template> getTemplates() {
        // The lock is held for the whole query, so concurrent callers wait and then all receive
        // the same cached list.
        synchronized(_cachedTemplatesSync) {
            if (_cachedTemplates == null) {
                _cachedTemplates = new ArrayList<Template>(20);
                // Rows come back in ascending position order, which becomes the list order callers
                // see.
                String query = "SELECT title, permalink, description, examples, category_id, hasGlobals, source, position, sharecode, favorite, position FROM tmps ORDER BY position";
                Cursor cursor = getReadableDatabase().rawQuery(query, null);
    
                // moveToFirst returns false on an empty table, which leaves an empty but non-null
                // list cached until the cache is cleared.
                for (boolean hasMore = cursor.moveToFirst(); hasMore; hasMore = cursor
                        .moveToNext()) {
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String perm = cursor.getString(cursor.getColumnIndex("permalink"));
                    String desc = cursor.getString(cursor.getColumnIndex("description"));
                    String examp = cursor.getString(cursor.getColumnIndex("examples"));
                    int cat = cursor.getInt(cursor.getColumnIndex("category_id"));
                    // Integer flag columns become booleans: any value above zero counts as true.
                    boolean glob = cursor.getInt(cursor.getColumnIndex("hasGlobals")) > 0;
                    String src = cursor.getString(cursor.getColumnIndex("source"));
                    int position = cursor.getInt(cursor.getColumnIndex("position"));
    
                    boolean share = cursor.getInt(cursor.getColumnIndex("sharecode")) > 0;
                    boolean favorite = cursor.getInt(cursor.getColumnIndex("favorite")) > 0;
                    
                    Log.v(TAG, "Got template: " + title + " " + cursor.getInt(cursor.getColumnIndex("position")));
                    
                    // The ninth constructor argument is always false for templates loaded here.
                    _cachedTemplates.add(new Template(perm, title, cat, desc, examp, src, position, glob, false, share, favorite));
                }
    
                cursor.close();            
            }
            return _cachedTemplates;
        }
    }

    /**
     * Get a single template from the database by its permalink.
     * @return The template, or null if there is none.
     */
    public Template getTemplate(String permaLink) {
        // Reads the database directly instead of the cache, so it sees writes that have not yet
        // reached the cached list.
        Template template = null;
        
        String query = "SELECT title, permalink, description, examples, category_id, hasGlobals, source, position, sharecode, favorite, position FROM tmps WHERE permalink=?";
        Cursor cursor = getReadableDatabase().rawQuery(query, new String[] { permaLink });

        // Only the first matching row is used; with no row, the method returns null.
        if (cursor.moveToFirst()) {
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String perm = cursor.getString(cursor.getColumnIndex("permalink"));
            String desc = cursor.getString(cursor.getColumnIndex("description"));
            String examp = cursor.getString(cursor.getColumnIndex("examples"));
            int cat = cursor.getInt(cursor.getColumnIndex("category_id"));
            boolean glob = cursor.getInt(cursor.getColumnIndex("hasGlobals")) > 0;
            String src = cursor.getString(cursor.getColumnIndex("source"));
            int position = cursor.getInt(cursor.getColumnIndex("position"));

            boolean share = cursor.getInt(cursor.getColumnIndex("sharecode")) > 0;
            boolean favorite = cursor.getInt(cursor.getColumnIndex("favorite")) > 0;
            
            Log.v(TAG, "Got template: " + title);
            cursor.close();
            template = new Template(perm, title, cat, desc, examp, src, position, glob, false, share, favorite);
        } else {
            cursor.close();
        }

        return template;
    }

    /**
     * Loads every global into a map. If several rows share a variable name, HashMap.put keeps the
     * value from the last row read.
     */
    public Map<String, String> getGlobalVariables() {
        Map<String, String> vars = new HashMap<String, String>();
        String query = "select variable, value from globals";
        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        for (boolean hasMore = cursor.moveToFirst(); hasMore; hasMore = cursor
                .moveToNext()) {
            String var = cursor.getString(cursor.getColumnIndex("variable"));
            String val = cursor.getString(cursor.getColumnIndex("value"));

            vars.put(var, val);
        }

        cursor.close();
        return vars;
    }

    /**
     * Returns the value from the first row the query yields, or null when no row matches the name.
     */
    public String getGlobalVariable(String name) {
        String query = "select value from globals where variable=?";
        Cursor cursor = getReadableDatabase().rawQuery(query,
                new String[] { name });
        String val = null;
        if (!cursor.moveToFirst()) {
            cursor.close();
        } else {
            val = cursor.getString(cursor.getColumnIndex("value"));
            cursor.close();

            Log.v("DatabaseHelper", "Retrieved " + name + "=" + val);
        }
        return val;
    }

    /**
     * Removes all rows from the globals table.
     */
    public void clearGlobalVariables() {
        String query = "delete from globals";
        getWritableDatabase().execSQL(query);
        Log.v("DatabaseHelper", "Cleared global variables");
    }

    /**
     * Always inserts a new row, even if the name is already present; an existing row is never
     * replaced.
     */
    public void setGlobalVariable(String name, String val) {
        String query = "insert into globals (variable, value) values (?,?)";
        getWritableDatabase().execSQL(query, new String[] { name, val });
    }

    /**
     * Known flags are stored as the strings "1" and "0" in the template's knownflags JSON.
     */
    public void storeItemKnown(String permalink, String variable, boolean known) {
        storeItemColumn(permalink, false, variable, null, known);
    }

    /**
     * Stores the value as a string in the template's itemvals JSON.
     */
    public void storeItemValue(String permalink, String variable, String value) {
        storeItemColumn(permalink, true, variable, value, false);
    }

    /**
     * Read-modify-write of one JSON text column. For example, knownflags {"x":"1"} with
     * storeItemKnown(p, "y", false) becomes {"x":"1","y":"0"}.
     */
    private void storeItemColumn(String permalink, boolean itemvals,
            String variable, String value, boolean known) {
        try {
            String query;
            if (itemvals)
                query = "select itemvals from tmps where permalink = ?";
            else
                query = "select knownflags from tmps where permalink = ?";

            Cursor cursor = getReadableDatabase().rawQuery(query,
                    new String[] { permalink });
            // With no row for the permalink, nothing is written and the call has no effect.
            if (cursor.moveToFirst()) {
                JSONObject jsonObject = getJSONObject(cursor.getString(0));

                // A null, empty or unparseable column starts a fresh object, so the old text is
                // replaced by the new key alone.
                if (jsonObject == null)
                    jsonObject = new JSONObject();

                if (value == null)
                    jsonObject.put(variable, known ? "1" : "0");
                else
                    jsonObject.put(variable, value);

                if (itemvals)
                    query = "update tmps set itemvals=? where permalink=?";
                else
                    query = "update tmps set knownflags=? where permalink=?";

                Log.v(TAG, "Storing data: " + jsonObject.toString());
                getWritableDatabase().execSQL(
                        query,
                        new String[] { jsonObject.toString(), permalink });
            }
            cursor.close();
        } catch (JSONException jex) {
            Log.e(TAG, "Failed to get JSON from database", jex);
        }
    }

    /**
     * Returns [knownflags, itemvals]. An entry is null when the row is missing or its column is
     * null, empty or not valid JSON.
     */
    public JSONObject[] getStoredData(String permalink) {
        JSONObject[] data = new JSONObject[2];
        String query = "select knownflags, itemvals from tmps where permalink = ?";
        Cursor cursor = getReadableDatabase().rawQuery(query,
                new String[] { permalink });
        if (cursor.moveToFirst()) {
            data[0] = getJSONObject(cursor.getString(0));
            data[1] = getJSONObject(cursor.getString(1));
        }
        cursor.close();

        return data;
    }

    /**
     * Returns null for null or empty text; parse failures are logged and also give null.
     */
    private JSONObject getJSONObject(String val) {
        try {
            Log.v(TAG, "Getting json object for '" + val + "'");
            if (val != null && val.length() > 0) {
                return new JSONObject(val);
            }
        } catch (JSONException jex) {
            Log.e(TAG, "Failed to load json object from " + val, jex);
        }
        return null;
    }

    /**
     * Any missing required key makes getString throw before any write happens. An existing
     * template keeps its position, itemvals and knownflags. A new one is appended at
     * getNextPosition with the optional JSON columns, which default to an empty string. The method
     * returns true whenever it does not throw.
     */
    public boolean importTemplate(JSONObject jsonTemplate, boolean isNew)
            throws JSONException {

        String title = jsonTemplate.getString("title");
        String permalink = jsonTemplate.getString("permalink");
        // The share and globals fields become 1 only for the exact strings "1" or "true".
        int sharetmp = getTinyInt(jsonTemplate.getString("sharetmp"));
        int sharecode = getTinyInt(jsonTemplate.getString("sharecode"));
        String description = jsonTemplate.getString("description");
        String created_at = jsonTemplate.getString("created_at");
        String updated_at = jsonTemplate.getString("updated_at");
        int category_id = getInt(jsonTemplate.getString("category_id"));
        String examples = jsonTemplate.getString("examples");
        int hasglobals = getTinyInt(jsonTemplate.getString("hasglobals"));
        String source = jsonTemplate.getString("source");

        String itemvals = getOptionalString(jsonTemplate, "itemvals");
        String knownflags = getOptionalString(jsonTemplate, "knownflags");

        if (!isNew) {
            updateTemplate(permalink, title, sharetmp, sharecode, description,
                    created_at, updated_at, category_id, examples, hasglobals,
                    source);
        } else {
            insertTemplate(permalink, title, sharetmp, sharecode, description,
                    created_at, updated_at, category_id, examples, hasglobals,
                    source, getNextPosition(), itemvals, knownflags);
        }
        
        synchronized(_cachedTemplatesSync) {
            _cachedTemplates = null;
        }
        return true;
    }

    /**
     * True when at least one tmps row has this permalink.
     */
    public boolean templateExists(String permalink) {
        String query = "select permalink from tmps where permalink = ?";
        Cursor cursor = getReadableDatabase().rawQuery(query,
                new String[] { permalink });
        boolean exists = cursor.moveToFirst();
        cursor.close();

        return exists;
    }

    private String getOptionalString(JSONObject jsonObject, String name)
            throws JSONException {
        // A missing key yields an empty string instead of an exception.
        return jsonObject.has(name) ? jsonObject.getString(name) : "";
    }

    /**
     * Find the last position currently used in the list (plus one!)
     * @return
     */
    private int getNextPosition() {
        String query = "select position from tmps order by position desc limit 1";
        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        int val = 0;
        if (cursor.moveToFirst()) {
            val = cursor.getInt(0) + 1;
        }
        cursor.close();

        return val;
    }

    /**
     * Text that is not a whole number is logged and becomes 0, for example "abc" gives 0.
     */
    private int getInt(String val) {
        int ret;
        try {
            ret = Integer.parseInt(val);
        } catch(NumberFormatException nex) {
            Log.e("DatabaseHelper", "Failed to parse value as int", nex);
            ret = 0;
        }

        return ret;
    }

    /**
     * The comparison is case-sensitive, so "TRUE" or "yes" give 0.
     */
    private int getTinyInt(String val) {
        return val.equals("1") || val.equals("true") ? 1 : 0;
    }

    /**
     * Leaves position, favorite, itemvals and knownflags as stored.
     */
    private void updateTemplate(String permalink, String title, int sharetmp,
            int sharecode, String description, String created_at,
            String updated_at, int category_id, String examples, int hasglobals,
            String source) {

        String query = "update tmps set title=?, sharetmp=?, sharecode=?, description=?, created_at=?, updated_at=?, category_id=?, examples=?, hasglobals=?, source=? where permalink=?";
        getWritableDatabase().execSQL(
                query,
                new Object[] { title, sharetmp, sharecode, description,
                        created_at, updated_at, category_id, examples,
                        hasglobals, source, permalink });
        
        synchronized(_cachedTemplatesSync) {
            _cachedTemplates = null;
        }
    }

    /**
     * Values are bound as parameters in the same order as the column list.
     */
    private void insertTemplate(String permalink, String title, int sharetmp,
            int sharecode, String description, String created_at,
            String updated_at, int category_id, String examples, int hasglobals,
            String source, int position, String itemvals, String knownflags) {

        String query = "insert into tmps (permalink, title, sharetmp, sharecode, description, created_at, updated_at, category_id, examples, hasglobals, source, position, itemvals, knownflags) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        getWritableDatabase().execSQL(
                query,
                new Object[] { permalink, title, sharetmp, sharecode,
                        description, created_at, updated_at, category_id,
                        examples, hasglobals, source, position, itemvals,
                        knownflags });
            
        synchronized(_cachedTemplatesSync) {
            _cachedTemplates = null;
        }
    }

    /**
     * A null permalink marks a new template: a fresh permalink is generated and the row inserted,
     * otherwise the existing row is updated. The permalink is returned so the caller can keep
     * track of the row.
     */
    public String saveTemplate(String appId, TemplateEditorModel model) throws NoSuchAlgorithmException {
        boolean isNew = false;
        String permalink = model.getPermalink();
        if (permalink == null) {
            permalink = generatePermalink(appId, model.getName());
            isNew = true;
        }

        if (isNew) {
            insertTemplate(permalink, model);
        } else {
            updateTemplate(permalink, model);
        }

        synchronized (_cachedTemplatesSync) {
            _cachedTemplates = null;
        }
        return permalink;
    }

    /**
     * created_at and updated_at get the same timestamp. sharetmp and hasglobals start at 0, the
     * equation is stored as source, and both JSON columns start empty.
     */
    private void insertTemplate(String permalink, TemplateEditorModel model) {
        String date = getNowAsString();
        int hasGlobals = 0;

        String name = model.getName();

        insertTemplate(
                permalink,
                name,
                0,
                model.isShareable() ? 1 : 0,
                model.getDescription(),
                date,
                date,
                model.getCategory(),
                model.getExamples(),
                hasGlobals,
                model.getEquation(),
                getNextPosition(), "", "");
    }

    /**
     * created_at keeps its stored value; only updated_at is set to the current time.
     */
    private void updateTemplate(String permalink, TemplateEditorModel model) {

        String date = getNowAsString();
        int hasGlobals = 0;

        String query = "update tmps set title=?, sharetmp=?, sharecode=?, description=?, updated_at=?, category_id=?, examples=?, hasglobals=?, source=? where permalink=?";
        getWritableDatabase().execSQL(
                query,
                new Object[] {
                        model.getName(),
                        model.isShareable() ? 1 : 0,
                        model.isShareable() ? 1 : 0, model.getDescription(),
                        date, model.getCategory(), model.getExamples(),
                        hasGlobals, model.getEquation(), permalink });
    }

    /**
     * Produces text such as "2000-01-01 12:00:00" using the shared DB_DATE_FMT.
     */
    private String getNowAsString() {
        return DB_DATE_FMT.format(new Date());
    }

    /**
     * Hashes "title|M/d/yyyy HH:mm:ss.SSS|appId" with SHA-256 and formats the first 5 bytes as 10
     * hex digits, with negative bytes printed as unsigned. It then drops the first digit and
     * prefixes "u". For example, bytes 3a 07 ff 10 c2 give "3a07ff10c2", which becomes
     * "ua07ff10c2". getCreatedTemplateCount counts this "u" prefix.
     */
    private String generatePermalink(String appId, String title) throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder(title).append("|");

        // Millisecond precision in the timestamp makes saves of the same title from the same app
        // differ.
        SimpleDateFormat fmt = new SimpleDateFormat("M/d/yyyy HH:mm:ss.SSS", Locale.US);
        sb.append(fmt.format(new Date())).append("|");
        sb.append(appId);

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(sb.toString().getBytes());

        byte[] bytes = md.digest();
        String s = String.format("%02x%02x%02x%02x%02x", bytes[0], bytes[1], bytes[2], bytes[3], bytes[4]);

        return "u" + s.substring(1);
    }

    /**
     * The cache is replaced at once, so getTemplates shows the new order before the background
     * writes finish.
     */
    public void repositionTemplates(final Context currentContext, final List<Template> templates) {
        synchronized(_cachedTemplatesSync) {
            // The caller's list becomes the cache. Positions 0, 10, 20 and so on are then written
            // in its order on a background thread, outside this lock, even if the cache has been
            // cleared or reloaded by then.
            _cachedTemplates = templates;

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    int position = 0;
                    // The array copy is taken when the background task runs, not when this method
                    // is called.
                    Template[] tarray = templates.toArray(new Template[templates.size()]);
                    for (Template t : tarray) {
                        updateTemplateOrder(t, position);
                        position += 10;
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Shows a yes/no confirmation dialog, and only "yes" deletes, so the context must be able to
     * host a dialog. The method returns before the user answers.
     */
    public void deleteTemplate(final Context currentContext, final Template template) {
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(currentContext, true);
        builder.setTitle(R.string.confirm_delete_title);
        builder.setMessage(currentContext.getResources().getString(R.string.confirm_delete, template.getName()));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                performDelete(currentContext, template);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing.
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Deletes the row, clears the cache, then broadcasts TEMPLATE_DELETED_INTENT with the
     * permalink so listeners can drop their copies.
     */
    private void performDelete(Context currentContext, Template template) {
        String query = "delete from tmps where permalink=?";
        getWritableDatabase().execSQL(query, new Object[] { template.getPermalink() });
        
        synchronized(_cachedTemplatesSync) {
            _cachedTemplates = null;
        }
        
        // Send a broadcast to everyone about the deletion.
        Intent intent = new Intent(TEMPLATE_DELETED_INTENT);
        intent.putExtra(PERMALINK_EXTRA, template.getPermalink());
        Log.d(TAG, "Sending broadcast " + intent.getAction());
        currentContext.sendBroadcast(intent);
    }

    /**
     * Returns a JSON array text holding one template object, or null when the permalink is
     * unknown. Numeric columns are written as strings, the shape that importTemplate reads back
     * through getString, getTinyInt and getInt. Position and favorite are not exported.
     */
    public String exportTemplateToJSON(String permalink) throws JSONException {
        JSONArray array = null;

        String query = "SELECT title, sharetmp, sharecode, description, created_at, updated_at, category_id, examples, hasGlobals, source, itemvals, knownflags FROM tmps WHERE permalink = ?";
        Cursor cursor = getReadableDatabase().rawQuery(query, new String[] { permalink });

        if (cursor.moveToFirst()) {
            JSONObject json = new JSONObject();

            json.put("source", cursor.getString(cursor.getColumnIndex("source")));
            json.put("title", cursor.getString(cursor.getColumnIndex("title")));
            json.put("permalink", permalink);
            json.put("description", cursor.getString(cursor.getColumnIndex("description")));
            json.put("hasglobals", "" + cursor.getInt(cursor.getColumnIndex("hasGlobals")));
            json.put("category_id", "" + cursor.getInt(cursor.getColumnIndex("category_id")));
            json.put("sharetmp", "" + cursor.getInt(cursor.getColumnIndex("sharetmp")));
            json.put("updated_at", cursor.getString(cursor.getColumnIndex("updated_at")));
            json.put("created_at", cursor.getString(cursor.getColumnIndex("created_at")));
            json.put("sharecode", "" + cursor.getInt(cursor.getColumnIndex("sharecode")));
            json.put("itemvals", cursor.getString(cursor.getColumnIndex("itemvals")));
            json.put("examples", cursor.getString(cursor.getColumnIndex("examples")));
            json.put("knownflags", cursor.getString(cursor.getColumnIndex("knownflags")));

            array = new JSONArray();
            array.put(json);
        }

        cursor.close();

        return array == null ? null : array.toString();
    }

    /**
     * Builds a {"link", "date"} entry from each row's permalink and updated_at. Rows with a null
     * source or the source text "DELETED" are skipped.
     */
    public JSONArray getTemplateUpdates() throws JSONException {
        JSONArray updates = new JSONArray();

        String query = "SELECT permalink, updated_at, source FROM tmps";
        Cursor cursor = getReadableDatabase().rawQuery(query, null);

        for (boolean hasMore = cursor.moveToFirst(); hasMore; hasMore = cursor.moveToNext()) {
            String source = cursor.getString(2);
            if (source != null && !source.equals("DELETED")) {
                JSONObject update = new JSONObject();
                update.put("link", cursor.getString(0));
                update.put("date", cursor.getString(1));
                updates.put(update);
            }
        }

        cursor.close();
        return updates;
    }

    /**
     * Counts rows whose permalink starts with "u", the prefix generatePermalink gives to templates
     * made in the editor. SQLite's LIKE ignores ASCII case, so a leading "U" also counts.
     */
    public int getCreatedTemplateCount() {
        int count = 0;
        String query = "SELECT COUNT(*) FROM tmps WHERE permalink LIKE 'u%'";
        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }
}
