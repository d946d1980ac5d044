/*
 * Runs a web search on a background thread and turns the fetched HTML page into list rows. Each
 * row is a map holding a word under the key in Word, its value text under Value, and an icon under
 * "iconfromraw". doInBackground posts a progress message, waits one second, then calls Parse on
 * searchUrl or on pageUrl. Parse fills rows, Naydeno and ssilka by splitting the page text on
 * fixed HTML markers. Progress text and the finished state go to the attached IProgressTracker on
 * the UI thread. Parse reads searchUrl, pageUrl, pic and nopic, so they must be set before the
 * task runs.
 */
package com.prirorio.asynctaskmanager.core;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.EditText;

import com.prirorio.crosssolv.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Background search that downloads a result page and parses it into rows, reporting progress to
 * whichever tracker is attached. Naydeno holds "R" before a run, "0" for no results, "IO" when the
 * page could not be fetched or read (its partial words dropped), or the count text from the page.
 */
public final class Task extends AsyncTask<Void, String, Boolean> {

    /**
     * Absolute addresses of further result pages, filled by Parse only when the count exceeds 20.
     * It has one slot more than there are links, so its last slot stays null; it is empty when the
     * count is 20 or less.
     */
    public String[] ssilka;
    public String Naydeno = "R";
    public String searchUrl;
    public String pageUrl;
    public String Word;
    public String Value;
    /**
     * Icons stored under "iconfromraw": pic marks rows that link to another result page, and nopic
     * marks word rows.
     */
    public Object pic, nopic;
    public ArrayList<HashMap<String, Object>> rows;
    EditText edittext = null;
    protected final Resources mResources;
    public AsyncTaskManager ATM;
    private String mProgressMessage;
    /**
     * Stays null until onPostExecute, so a non-null value tells setProgressTracker that the task
     * has finished.
     */
    private Boolean mResult;
    private IProgressTracker mProgressTracker;

    public Task(Resources resources) {
        mResources = resources;
        mProgressMessage = resources.getString(R.string.task_starting);
    }

    /**
     * Replays the latest progress message to a newly attached tracker, and also reports completion
     * if the task has already finished, so a tracker attached after the run still gets onComplete;
     * passing null detaches without any call.
     */
    public void setProgressTracker(IProgressTracker progressTracker) {
        mProgressTracker = progressTracker;
        if (mProgressTracker != null) {
            mProgressTracker.onProgress(mProgressMessage);
            if (mResult != null) {
                mProgressTracker.onComplete();
            }
        }

    }

    @Override
    public void onPreExecute() {
        // Resets the count text on the UI thread before each background run.
        Naydeno = "R";


    }

    @Override
    protected void onCancelled() {
        // Dropping the tracker stops a cancelled task from calling it again, since AsyncTask skips
        // onPostExecute after cancellation.
        mProgressTracker = null;

    }

    @Override
    protected void onProgressUpdate(String... value) {
        // Only the first published string is used as the message.
        mProgressMessage = value[0];
        if (mProgressTracker != null) {
            mProgressTracker.onProgress(mProgressMessage);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Stored before notifying, so a tracker attached later through setProgressTracker still
        // learns the task is done.
        mResult = result;

        if (mProgressTracker != null) {
            mProgressTracker.onComplete();
        }


        // Releases the tracker once it has been told, so it is not notified a second time.
        mProgressTracker = null;
    }

    /**
     * Fetches searchUrl and adds one map per word (icon nopic). When the count exceeds 20, it also
     * adds one map per further results link (icon pic).
     */
    public void Parse() throws IOException, URISyntaxException {

        // Map keys for each row's word and its value text.
        Word = "Word";
        Value = "Value";
        rows = new ArrayList<HashMap<String, Object>>();

        BufferedReader in = null;

        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet();
            request.setURI(new URI(searchUrl));

            HttpResponse response = client.execute(request);
            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "CP1251"));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            String NL = System.getProperty("line.separator");
            while ((line = in.readLine()) != null) {
                sb.append(line + NL);
            }
            in.close();
            // Reader and connection are closed before parsing, because the whole page is now held
            // in sb.
            client.getConnectionManager().shutdown();

            String OutPut = sb.toString();

            // Any match of this marker ends parsing with Naydeno "0" and rows empty.
            if (OutPut.split("\\<b\\>\\u041F\\u043E \\u0432\\u0430.\\u0435\\u043C\\u0443 \\u0437\\u0430\\u043F\\u0440\\u043E\\u0441\\u0443").length > 1) {
                Naydeno = "0";

                return;
            }

            // Each piece after the first begins just after a red font tag, so a page with three
            // such tags splits into 4 pieces and yields 3 words.
            String[] Stroki = OutPut.split("font color=red\\>");
            String[] Words = new String[Stroki.length - 1];
            String[] Znach = new String[Stroki.length - 1];

            for (int i = 1; i < Stroki.length; i++) {
                // The word is the text before the closing font tag, and its value is the text
                // after "</font> - " up to the next "<hr>", or empty when no " - " follows the
                // tag.
                Words[i - 1] = Stroki[i].split("\\</font")[0];
                if (Stroki[i].split("\\</font\\> - ").length > 1) {
                    Znach[i - 1] = Stroki[i].split("\\</font\\> - ")[1].split("\\<hr\\>")[0];
                }
                else{
                    Znach[i - 1]="";
                }
            }


                    // Word rows come first, in page order, ahead of any link rows.
                    for (int i = 0; i < Words.length; i++) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put(Word, Words[i]);
                        map.put(Value, Znach[i]);
                        map.put("iconfromraw", nopic);
                        rows.add(map);
                    }

                    // Takes the text after the total marker's "<br>" up to the next "<p>"; if the
                    // marker is missing, index 1 throws and the run ends as "IO" in
                    // doInBackground.
                    Naydeno = OutPut.split("\\u0412\\u0441\\u0435\\u0433\\u043E \\u043D\\u0430.....\\<br\\>")[1].split("\\<p\\>")[0];

                    // A count that is not a plain integer throws NumberFormatException, which also
                    // ends as "IO"; a count of "35" collects link rows, while "12" leaves ssilka
                    // empty.
                    if (Integer.parseInt(Naydeno) > 20) {
                        // More results than shown: collect links to the further result pages
                        Stroki = OutPut.split("\\<a href='\\.\\./cgi-bin/slv_view2\\.pl\\?");
                        ssilka = new String[Stroki.length];
                        for (int i = 1; i < Stroki.length; i++) {
                            if (pageUrl == "0") {
                                // The link label runs from the end of the opening tag to
                                // "</a><br>"; when a page address was given, the label is instead
                                // cut at a newline that comes before that closing tag.
                                ssilka[i - 1] = Stroki[i].split("'\\>")[1].split("\\</a\\>\\<br\\>")[0];
                            } else {
                                ssilka[i - 1] = Stroki[i].split("'\\>")[1].split("\n\\</a\\>\\<br\\>")[0];
                            }
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put(Word, ssilka[i - 1]);
                            map.put("iconfromraw", pic);
                            rows.add(map);
                            // The label went into rows, and the slot now holds the absolute
                            // address instead.
                            ssilka[i - 1] = "http://www.krossw.ru/cgi-bin/slv_view2.pl?" + Stroki[i].split("'\\>")[0];
                        }
                    } else {
                        ssilka = new String[0];
                    }

        } catch (Throwable e) {

            // On failure the reader is closed and the original error is rethrown to
            // doInBackground.
            if (in != null) {
                try {

                    in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            throw e;
        }

        if (in != null) {
            try {

                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Escapes Cyrillic characters as \\uXXXX sequences
    public String Unico(String ParsUnicod) {
        StringBuilder b = new StringBuilder();
        for (char c : ParsUnicod.toCharArray()) {
            if ('\u0400' <= c && c <= '\u04FF') {
                b.append("\\u0").append(Integer.toHexString(c).toUpperCase());
            } else if ('\u0500' <= c && c <= '\u052F') {
                b.append("\\u0").append(Integer.toHexString(c).toUpperCase());
            } else if ('\u2DE0' <= c && c <= '\u2DFF') {
                b.append("\\u").append(Integer.toHexString(c).toUpperCase());
            } else if ('\uA640' <= c && c <= '\uA69F') {
                b.append("\\u").append(Integer.toHexString(c).toUpperCase());
            } else {
                b.append(c);
            }


        }
        return b.toString();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A task cancelled before it starts returns false without fetching anything.
        if (isCancelled()) {
            return false;
        }

        try {
            // The message reaches onProgressUpdate on the UI thread; the one-second pause comes
            // before the request, and an interrupt ends the run with false.
            publishProgress("Поиск...");
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        try {
            // A pageUrl of "0" means the first search page, read from searchUrl.
            if (pageUrl == "0") {
                Parse();
            } else {
                // Any pageUrl other than "0" is fetched as the address.
                searchUrl = pageUrl;
                Parse();
            }
        } catch (Exception e) {
            // Parsing failures land here too, such as a missing count marker or a non-numeric
            // count, and not only network errors.
            rows.clear();
            Naydeno = "IO";
            return false;
        }
        return true;
    }
}
