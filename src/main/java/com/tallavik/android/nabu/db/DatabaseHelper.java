/*
 * Stores objects of any class in one Avro data file per class, inside the app-private "data"
 * directory, with the schema derived by reflection from the object's class. queryAll reads the
 * whole file into a list and sets readFailed. save and delete check that flag right after their
 * own read so that a failed read does not lead to a rewrite. The class's equals decides whether
 * save replaces an entry or appends, and which entry delete removes.
 */
package com.tallavik.android.nabu.db;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.reflect.ReflectData;
import org.apache.avro.reflect.ReflectDatumReader;
import org.apache.avro.reflect.ReflectDatumWriter;

public class DatabaseHelper {

    private String path;
    private static DatabaseHelper mDbHelper;
    /**
     * Set by each queryAll and read right afterwards by save and delete, so it describes only the
     * latest read.
     */
    private boolean readFailed;

    private DatabaseHelper(String path) {
        this.path = path;
    }

    /**
     * The path ends with a separator so a file name can be appended directly.
     */
    public static DatabaseHelper getInstance(Context mContext) {
        return (mDbHelper == null) ?
                new DatabaseHelper(
                        mContext.getDir("data", Context.MODE_PRIVATE) + File.separator
                )
                : mDbHelper;
    }

    public <T> ArrayList<T> queryAll(T obj) {
        // For a class with simple name Note the file is path + "Note.avro"; classes with the same
        // simple name in different packages share a file.
        String fn = path + obj.getClass().getSimpleName() + ".avro";

        boolean exist = new File(fn).exists();
        ReflectDatumReader<T> datumreader = null;
        DataFileReader<T> datafilereader = null;

        ArrayList<T> array = new ArrayList<T>();
        readFailed = false;

        try {
            // A missing file gives an empty list with readFailed false.
            if (exist) {
                Schema schema = ReflectData.get().getSchema(obj.getClass());

                datumreader = new ReflectDatumReader<T>(schema);

                datafilereader = new DataFileReader<T>(new File(fn), datumreader);

                while (datafilereader.hasNext()) {
                    array.add(datafilereader.next());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            readFailed = true;
        } finally {
            try {
                if (datafilereader != null)
                    datafilereader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return array;
    }

    /**
     * Reads and decodes the whole file just to count its records.
     */
    public <T> int count(T obj) {
        return queryAll(obj).size();
    }

    public <T> boolean save(T obj) {
        boolean result = true;

        try {

            String fn = path + obj.getClass().getSimpleName() + ".avro";
            Schema schema = ReflectData.get().getSchema(obj.getClass());

            ReflectDatumWriter<T> datumwriter = new ReflectDatumWriter<T>(schema);
            DataFileWriter<T> datafilewriter = new DataFileWriter<T>(datumwriter);

            boolean exist = new File(fn).exists();

            if (!exist) {
                datafilewriter.create(schema, new File(fn));
                datafilewriter.append(obj);
            } else {
                List<T> list = queryAll(obj);
                // Stops before writing anything if the existing file could not be read.
                if (readFailed) {
                    return false;
                }
                // When an equal entry exists, only the first one is replaced and the file is
                // recreated from the list; for example [a, b, c] with obj equal to b is written as
                // a, obj, c.
                if (list.contains(obj)) {
                    list.set(list.indexOf(obj), obj);

                    datafilewriter.create(schema, new File(fn));

                    for (T x : list) {
                        datafilewriter.append(x);
                    }

                } else {

                    // appendTo reopens the existing file and adds the record after its current
                    // records.
                    datafilewriter.appendTo(new File(fn));
                    datafilewriter.append(obj);

                }
            }

            datafilewriter.close();

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Each save's result is ignored, so one failure does not stop the remaining items.
     */
    public <T> void saveAll(List<T> list) {
        for (T obj : list) {
            save(obj);
        }
    }

    public <T> boolean delete(T obj) {
        List<T> list = queryAll(obj);
        // remove drops only the first equal entry, and a failed read short-circuits before the
        // list is touched.
        boolean result = !readFailed && list.remove(obj);
        if (result) {
            if (list.size() == 0) {
                deleteAll(obj);
            } else {
                // The file is truncated first, then the remaining items are written back one save
                // at a time, each save re-reading the file before appending.
                deleteAll(obj);
                saveAll(list);
            }
        }
        return result;
    }

    public <T> boolean deleteAll(T obj) {
        boolean result = true;

        try {
            String fn = path + obj.getClass().getSimpleName() + ".avro";

            Schema schema = ReflectData.get().getSchema(obj.getClass());

            ReflectDatumWriter<T> datumwriter = new ReflectDatumWriter<T>(schema);
            DataFileWriter<T> datafilewriter = new DataFileWriter<T>(datumwriter);

            // create on an existing file replaces it with one that has a header and no records.
            datafilewriter.create(schema, new File(fn));

            datafilewriter.close();

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }
}
