/*
 * Holds state for the whole process. onCreate opens two SQLite database files through
 * MigrationHelper and stores a greenDAO session for each in static fields, so the static DAO
 * getters and recent-list helpers work only after onCreate has run. Each list helper reads the
 * whole table, sorts it by date, and returns it newest first; the JSON list also removes rows
 * whose file has disappeared. An instance flag records whether a conversion is running, and the
 * main activity's back handling reads it.
 */
package com.velvedex.android.jsonconverter;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApplicationJSONConverter extends Application {

    /**
     * Static sessions are assigned in onCreate and stay null before it runs.
     */
    private static ConverterDaoSession jsonSession;
    private static ConverterDaoSession urlSession;
    private boolean converting = false;

    public static MDL_Recent_JSONDao getJsonDao() {
        return jsonSession.getJsonDao();
    }

    public static MDL_Recent_URLDao getUrlDao() {
        return urlSession.getUrlDao();
    }

    /**
     * Returns recent JSON file entries, newest date first. Entries whose file no longer exists are
     * deleted from the table during the call and left out of the list.
     */
    public static ArrayList<UrlEntity> getRecentJsonList() {
        // The whole table is loaded; no ordering or filter is applied in the query.
        List<UrlEntity> list = getJsonDao().queryBuilder().list();

        // drop database entries whose file no longer exists
        for (int i = 0; i < list.size(); i++) {
            UrlEntity entity = list.get(i);
            if (!new File(entity.getUrl()).exists()) {
                getJsonDao().delete(entity);
                // Stepping i back means the element that shifts into slot i is still checked. For
                // example, removing index 2 from five items moves the old index 3 into index 2,
                // and it is examined next.
                list.remove(i--);
            }
        }

        // The sort is ascending by date; the later reverse turns it into newest first.
        Collections.sort(list, new Comparator<UrlEntity>() {
            public int compare(UrlEntity u1, UrlEntity u2) {
                return Long.compare(u1.getDate(), u2.getDate());
            }
        });

        // The sorted list is copied and the copy is reversed, so the returned list is ordered
        // newest date first.
        ArrayList<UrlEntity> returnList = (ArrayList<UrlEntity>) ((ArrayList<UrlEntity>) list).clone();
        Collections.reverse(returnList);
        return returnList;
    }

    public static ArrayList<RecentUrl> getRecentUrlList() {

        // Unlike the JSON list, no file-existence check is done here, because these rows hold URL
        // text.
        List<RecentUrl> list = getUrlDao().queryBuilder().list();


        Collections.sort(list, new Comparator<RecentUrl>() {
            public int compare(RecentUrl u1, RecentUrl u2) {
                return Long.compare(u1.getDate(), u2.getDate());
            }
        });

        ArrayList<RecentUrl> returnList = (ArrayList<RecentUrl>) ((ArrayList<RecentUrl>) list).clone();
        Collections.reverse(returnList);
        return returnList;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // getDir returns the app-private directory named with this prefix and creates it if
        // needed.
        File jsonConverterDBLocation = getDir("databases", MODE_PRIVATE);
        if (!jsonConverterDBLocation.exists()) {
            jsonConverterDBLocation.mkdirs();
        }

        String dbFolder = jsonConverterDBLocation.getAbsolutePath();

        File jsonDbFile = new File(dbFolder + "jsonConverter.db");
        // A zero-length file is created before the helper opens this path.
        createFileIfMissing(jsonDbFile);

        ConverterDaoMaster jsonDaoMaster = new ConverterDaoMaster(
                new MigrationHelper(this,
                        jsonDbFile.getAbsolutePath(),
                        null).
                        getWritableDatabase());
        // newSession uses the Session identity scope, so entities loaded in this session are
        // cached per key.
        jsonSession = jsonDaoMaster.newSession();


        // The second database follows the same create-then-open steps with its own file and
        // session.
        File urlDbFile = new File(dbFolder + "jsonURL.db");
        createFileIfMissing(urlDbFile);


        ConverterDaoMaster urlDaoMaster = new ConverterDaoMaster(new MigrationHelper(this,
                urlDbFile.getAbsolutePath(), null).getWritableDatabase());

        urlSession = urlDaoMaster.newSession();

    }


    /**
     * Creating and closing an output stream leaves an empty file. IO errors are only printed, so
     * the caller carries on either way.
     */
    private void createFileIfMissing(File file) {
        if (!file.exists()) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setConverting(boolean converting) {
        this.converting = converting;
    }

    public boolean isConverting() {
        return converting;
    }
}
