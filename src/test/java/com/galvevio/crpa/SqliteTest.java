/*
 * Robolectric tests drive the host page's database calls (createDatabaseTable, execSQL,
 * selectSQL), each taking a JSON array that holds one argument object, and check the JSON answers.
 * createDatabaseTable and execSQL return their answer, which answer unwraps; selectSQL reports
 * through the named callback, read back with page.last().
 */
package com.galvevio.crpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvevio.crpa.CrpaHostExample.Page;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqliteTest {
    /**
     * The fragment ends in a comma so each call can append its own keys inside the same object.
     */
    private static final String DB = "\"dbName\":\"crpa.db\",\"tableName\":\"msg\",";
    private static final String CREATE = "[{" + DB + "\"createSql\":\"create table msg(id integer, text text)\"}]";

    /** The JSON object inside a returned JS string. */
    private static JSONObject answer(Object returned) throws Exception {
        // The return is a quoted string literal; bracketing it lets JSONArray unquote it before
        // the text inside is parsed as an object.
        return new JSONObject(new JSONArray("[" + returned + "]").getString(0));
    }

    @Test
    public void rowsGoInAndComeBackFromTheTable() throws Exception {
        Page page = CrpaHostExample.start(false);
        assertEquals(0, answer(page.call("createDatabaseTable", CREATE)).getInt("code"));
        assertTrue(new File(page.activity.getExternalFilesDir(null).getParentFile(), "databases/crpa.db").isFile());
        assertEquals(0, answer(page.call("execSQL", "[{" + DB + "\"sql\":\"insert into msg values(1, 'a')\"}]")).getInt("code"));
        // The answer to this batch goes unchecked, but the select below counts on rows 2 and 3.
        page.call("execSQL", "[{" + DB + "\"sqlList\":[\"insert into msg values(2, 'b')\",\"insert into msg values(3, 'c')\"]}]");
        // A second create leaves the table and its rows alone.
        assertEquals(0, answer(page.call("createDatabaseTable", CREATE)).getInt("code"));

        // The %s is expected to take the table name; id > 1 keeps rows 2 and 3, in id order.
        page.call("selectSQL", "[{" + DB + "\"sql\":\"select * from %s where id > 1 order by id\",\"callback\":\"cb1\"}]");
        assertEquals("cb1", page.last()[0]);
        JSONArray rows = ((JSONObject) page.last()[2]).getJSONArray("selectDataList");
        assertEquals(2, rows.length());
        // Column values come back as strings, so integer id 2 reads as "2".
        assertEquals("2", rows.getJSONObject(0).getString("id"));
        assertEquals("c", rows.getJSONObject(1).getString("text"));
    }

    @Test
    public void callsWithoutADatabaseNameAnswerCodeOne() throws Exception {
        Page page = CrpaHostExample.start(false);
        assertEquals(1, answer(page.call("createDatabaseTable", "[{\"tableName\":\"msg\"}]")).getInt("code"));
        assertEquals(1, answer(page.call("execSQL", "[{\"sql\":\"select 1\"}]")).getInt("code"));
        // With no dbName, selectSQL reports code 1 through the callback instead of a return value.
        page.call("selectSQL", "[{\"callback\":\"cb1\"}]");
        assertEquals(1, ((JSONObject) page.last()[2]).getInt("code"));
    }
}
