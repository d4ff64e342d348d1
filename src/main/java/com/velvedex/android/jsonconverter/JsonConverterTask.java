/*
 * Converts a JSON document into a table and writes it as a CSV or XLSX file, reporting progress to
 * Android views. convertJson reads the text and flattens it into one path-keyed entry per leaf
 * value. It then picks an object or array root, and buildRowsFromMap either places the rows itself
 * or hands them to buildTable. Both produce a list of rows whose row 0 holds the column names, and
 * writeOutput writes that list to disk. Per-file progress runs on a 0 to 6 scale in progress,
 * while baseProgress, currentProgress and totalProgress carry overall progress across several
 * files or downloads, so setTotalProgress should be called before converting. cancel() sets a flag
 * that the loops and writers check, and outputPaths collects the written files and
 * "ParseException:" entries for the caller to read afterwards.
 */
package com.velvedex.android.jsonconverter;

import android.app.Activity;
import android.graphics.drawable.ClipDrawable;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.github.wnameless.json.flattener.JsonFlattener;

/**
 * One instance can convert several files in turn: convertJson resets the per-file fields
 * (progress, lastProgress, jsonText, fileName), while baseProgress, outputPaths and cancelled
 * carry over between calls.
 */
public class JsonConverterTask {
    private String jsonText;
    private String fileName;
    /**
     * Per-file progress in units of 0 to 6; each finished phase adds one whole unit and phases add
     * fractions in between, so 3.5 is shown as 58%.
     */
    public double progress;
    /**
     * Overall progress, kept as baseProgress plus the current file's progress and divided by
     * totalProgress for the overall views.
     */
    public double currentProgress;
    public double totalProgress;
    /**
     * Grows by 6 each time a file's progress reaches 6 or a download completes, so it marks where
     * the next file's progress starts.
     */
    public double baseProgress;
    /**
     * Set only by cancel(); loops check it and stop early, writeOutput then writes nothing, and
     * the progress methods stop posting.
     */
    private boolean cancelled;
    /**
     * Absolute paths of written CSV or XLSX files, mixed with entries prefixed "ParseException:"
     * from copyFailedParse and addParseError.
     */
    private ArrayList<String> outputPaths;
    /**
     * Last whole percentage posted by updateProgressIfChanged; reset to 0 by each convertJson call
     * so every file's percentages start fresh.
     */
    int lastProgress;

    private ClipDrawable levelDrawable;
    private TextView percentText;
    private ProgressBar progressBar;
    private Activity activity;
    private TextView statusText;
    /**
     * True only with the no-argument constructor: updateProgress and updateProgressIfChanged then
     * post nothing, and the CSV branch leaves its .txt file unrenamed and unrecorded.
     */
    private boolean silent;

    /**
     * View mode: all view updates are posted to the given activity's UI thread, so the conversion
     * can run on a worker thread.
     */
    public JsonConverterTask(ClipDrawable drawable, TextView percentTextView, TextView statusTextView, ProgressBar barProgress, Activity activityTemp) {
        progress = 0;
        currentProgress = 0;
        totalProgress = 0;
        baseProgress = 0;
        lastProgress = 0;
        levelDrawable = drawable;
        percentText = percentTextView;
        progressBar = barProgress;
        activity = activityTemp;
        statusText = statusTextView;
        silent = false;
        cancelled = false;
        outputPaths = new ArrayList<String>();
    }

    /**
     * Headless mode: no views or activity are set and silent is true, so no progress is posted.
     */
    public JsonConverterTask() {
        progress = 0;
        currentProgress = 0;
        totalProgress = 0;
        baseProgress = 0;
        lastProgress = 0;
        silent = true;
        outputPaths = new ArrayList<String>();
    }

    /**
     * json is a file path and also supplies the output base name; is, when given, is read instead
     * of opening that path; fileOutput 1 writes CSV and 0 writes XLSX into directory path.
     * Example: json "/sdcard/data/items.json" gives fileName "items" and output path/items.csv.
     */
    public void convertJson(String json, int fileOutput, String path, InputStream is) {
        progress = 0;
        lastProgress = 0;
        // Without a stream, json is opened as a file path. If that fails the error is printed and
        // nothing is converted.
        if(is == null) {
            try {
                is = new FileInputStream(json);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        Log.d("JsonConverterLogic", "fileLocation: " + json);
        Log.d("JsonConverterLogic", is == null ? "inputStream null" : "not null");
        // U+FEFF is the byte order mark character; removing it keeps it out of the first flattened
        // key and out of the "{" or "[" position test below.
        jsonText = JsonConverterTask.readStream(is).replace("\ufeff", "");

        // Takes the text after the last "/" and removes every ".json" occurrence, e.g.
        // "a/b/list.json" becomes "list".
        fileName = json.substring(json.lastIndexOf("/") + 1).replace(".json", "");

        // Each entry maps a leaf's path, such as a[0].b, to its value; buildRowsFromMap rebuilds
        // rows from these paths alone.
        Map<String, Object> flattenJson = JsonFlattener.flattenAsMap(jsonText);
        Log.d("JsonConverterLogic","finished flattening JSON");
        // Flattening counts as the first of the six progress units, so progress becomes 1.
        updateProgress(++progress);

        // The root type is decided by which of "{" and "[" appears first in the text: object-first
        // passes 1, array-first passes 0. Example: [{"a":1}] has "[" at 0, so 0. If neither
        // character appears, nothing is built or written.
        if(jsonText.indexOf("{") != -1 && jsonText.indexOf("[") != -1) {
            if(jsonText.indexOf("{") < jsonText.indexOf("[")) {
                buildRowsFromMap(fileOutput, flattenJson, 1, path);
            } else if(jsonText.indexOf("[") < jsonText.indexOf("{")) {
                buildRowsFromMap(fileOutput, flattenJson, 0, path);
            }
        } else if(jsonText.indexOf("{") != -1 && jsonText.indexOf("[") == -1) {
            buildRowsFromMap(fileOutput, flattenJson, 1, path);
        } else if(jsonText.indexOf("[") != -1 && jsonText.indexOf("{") == -1) {
            buildRowsFromMap(fileOutput, flattenJson, 0, path);
        }
    }

    /**
     * containedChars is 1 for an object root and 0 for an array root. Each flattened entry becomes
     * a pair string "key":"value", and the pairs either go to buildTable or are grouped by their
     * first array index into rows here, then passed to writeOutput.
     */
    private void buildRowsFromMap(int fileOutput, Map<String, Object> flattenJson, int containedChars, String path) {

        ArrayList<String> tablePairs = new ArrayList<String>();
        String key;
        String value;
        boolean containsArray = false;

        for (String entry : flattenJson.keySet()) {
            key = entry;
            // A null map value makes toString throw, which is caught, so such leaves are written
            // as the text null.
            value = "null";
            try {
                value = flattenJson.get(entry).toString();
            } catch(NullPointerException e) {}

            // This first pair exists only so splitKeyValue can normalise the key for the check
            // below; the pair is rebuilt after the key and value change.
            String pair = "\"" + key + "\":" + "\"" + value + "\"";

            if(key.contains("][")) {
                ArrayList<String> keyAndValue = splitKeyValue(pair);
                // Checking the split key skips keys whose "][" only occurs inside a bracketed
                // name, because splitKeyValue escapes brackets there and so breaks that sequence.
                if(keyAndValue.get(0).contains("][")) {
                    // mark the index of an array nested directly in another array
                    for (int i = 1; i < findSubstringPositions(key, "]").size(); i++) {
                        int closeBracket = StringUtils.ordinalIndexOf(key, "]", findSubstringPositions(key, "]").get(i));
                        if (key.substring(closeBracket + 1, closeBracket + 2).equals("[")) {
                            int openBracket = StringUtils.ordinalIndexOf(key, "[", findSubstringPositions(key, "[").get(i));
                            int outerIndex = Integer.parseInt(key.substring(openBracket + 1, closeBracket));
                            // Adds a marker level between directly nested brackets. Example: key
                            // a[0][1] gets ".\<0>" inserted after the first "]", giving
                            // a[0].\<0>[1]. Positions are recomputed from the changed key on each
                            // pass, so later brackets are still found. The markers are removed,
                            // with the dot that follows them, before keys are used as column
                            // names.
                            key = new StringBuilder(key).insert(closeBracket + 1, ".\\<" + Integer.toString(outerIndex) + ">").toString();
                        }
                    }
                }
            }
            // Escaping quotes in the value keeps splitKeyValue's search for the first unescaped
            // quote on the key's closing quote; writeOutput later turns each \" into the CSV form
            // "".
            if (value.contains("\"")) {
                value = value.replaceAll("\"", "\\\\\"");
            }
            pair = "\"" + key + "\":" + "\"" + value + "\"";
            tablePairs.add(pair);
            // Only object roots can set containsArray, so an array root always takes the second
            // branch below with an empty subHeader.
            if(!containsArray && containedChars != 0 && key.contains("[")) {
                containsArray = true;
            }
        }
        Log.d("JsonConverterLogic", "finished getting CSV data");

        // An object root with array paths goes to buildTable, which places rows by array index.
        // The other branch covers array roots and object roots without arrays.
        if(containedChars == 1 && containsArray) {
            buildTable(tablePairs, fileOutput, path);
        } else if(!containsArray) {
            ArrayList<String> subHeaders = new ArrayList<String>();
            String subHeader;
            // For an object root without arrays, the level loop below finds the first path level
            // where keys differ. Each distinct name at that level becomes a numbered pseudo
            // element, so an object of objects is laid out one inner object per row.
            if(containedChars == 1) {
                // Holds parent paths that consecutive array prefixes share; when a key contains
                // one, the replacement in the level loop is done one level higher.
                ArrayList<String> commonParents = new ArrayList<String>();
                String subHeaderTemp = "";

                for(int i = 0; i < tablePairs.size(); i++) {
                    // The fraction i/size stays below 1, so these preparatory passes move progress
                    // within the current unit without adding one.
                    progress = (int) progress + ((double) i/tablePairs.size());
                    String pairString = splitKeyValue(tablePairs.get(i)).get(0);
                    HashMap<Integer,Integer> bracketPositions = findSubstringPositions(pairString,"[");
                    if(bracketPositions.size() >= 1 && !pairString.substring(0, StringUtils.ordinalIndexOf(pairString, ".", dotPositions(pairString).get(1))).contains("[")) {
                        String arrayPrefix = pairString.substring(0, StringUtils.ordinalIndexOf(pairString, "[", bracketPositions.get(1)));
                        if (!arrayPrefix.equals(subHeaderTemp)) {
                            String subHeaderFinalTemp2 = "";
                            if (!subHeaderTemp.equals("")) {
                                HashMap<Integer,Integer> previousDots = dotPositions(subHeaderTemp);
                                subHeaderFinalTemp2 = subHeaderTemp.substring(0, StringUtils.ordinalIndexOf(subHeaderTemp, ".", previousDots.get(findMaxKey(previousDots))));
                            }
                            HashMap<Integer,Integer> prefixDots = dotPositions(arrayPrefix);
                            if (subHeaderFinalTemp2.equals(arrayPrefix.substring(0, StringUtils.ordinalIndexOf(arrayPrefix, ".", prefixDots.get(findMaxKey(prefixDots))))) && !commonParents.contains(subHeaderFinalTemp2)) {
                                commonParents.add(subHeaderFinalTemp2);
                            }
                            subHeaderTemp = arrayPrefix;
                        }
                    }
                }

                // walk down the path levels shared by all keys until the first level where they differ
                String subHeaderFinalTemp = "";
                int level = 0;
                levelLoop:
                while(true) {
                    // At level 1 or deeper, an empty shared prefix means the level-0 segment was
                    // empty for every key, and the pairs are laid out by buildTable instead.
                    if(level >= 1 && subHeaderFinalTemp.equals("")) {
                        buildTable(tablePairs, fileOutput, path);
                        return;
                    }
                    String holdString = "";
                    for(int n = 0; n < tablePairs.size(); n++) {
                        String dataString = splitKeyValue(tablePairs.get(n)).get(0);
                        HashMap<Integer, Integer> dots = dotPositions(dataString);
                        int beginIndex = 0;
                        if(level > 0) {
                            // Starts just after the level-th unescaped dot. Level 0 starts at
                            // index 0, which includes the key's opening quote; the quote is
                            // stripped below.
                            beginIndex = StringUtils.ordinalIndexOf(dataString, ".", dots.get(level)) + 1;
                        }
                        String segment;
                        try {
                            // The segment runs from beginIndex to the next unescaped dot; quotes
                            // and braces are removed so segments of different keys compare by name
                            // alone.
                            segment = dataString.substring(beginIndex, StringUtils.ordinalIndexOf(dataString, ".", dots.get(level + 1)));
                            if(segment.contains("\"")) {
                                segment = segment.replaceAll("\"", "");
                            }
                            if(segment.contains("{")) {
                                segment = segment.replaceAll("\\{","");
                            }
                            if(segment.contains("}")) {
                                segment = segment.replaceAll("\\}","");
                            }
                        } catch (NullPointerException e) {
                            buildTable(tablePairs, fileOutput, path);
                            return;
                        }
                        if(n == 0) {
                            holdString = segment;
                        }
                        if(!holdString.equals(segment)) {
                            // The shared prefix built so far, e.g. "x" for keys x.a.v and x.b.v,
                            // becomes the header of the label column.
                            subHeader = "\"" + subHeaderFinalTemp + "\"";
                            for(int t = 0; t < tablePairs.size(); t++) {
                                progress = (int) progress + ((double) t/tablePairs.size());
                                String subHeaderTempInner = splitKeyValue(tablePairs.get(t)).get(0);
                                // Collects the distinct names at the differing level in first-seen
                                // order; a level-0 start of 1 skips the opening quote. The
                                // row-building loop looks up the label for group m as
                                // subHeaders.get(m).
                                String subHeaderTemp2 = subHeaderTempInner.substring(level > 0 ? StringUtils.ordinalIndexOf(subHeaderTempInner, ".", dotPositions(subHeaderTempInner).get(level)) + 1 : 1, StringUtils.ordinalIndexOf(subHeaderTempInner, ".", dotPositions(subHeaderTempInner).get(level + 1)));
                                if(!subHeaders.contains(subHeaderTemp2)) {
                                    subHeaders.add(subHeaderTemp2);
                                }
                            }

                            String firstKey = splitKeyValue(tablePairs.get(0)).get(0);
                            int nextDotPos = tablePairs.get(0).length();
                            HashMap<Integer,Integer> firstKeyDots = dotPositions(firstKey);

                            if(level < findMaxKey(firstKeyDots)) {
                                nextDotPos = StringUtils.ordinalIndexOf(firstKey, ".", firstKeyDots.get(level + 1));
                            }

                            int masterBeginIndex = 1;
                            if(level > 0) {
                                masterBeginIndex = StringUtils.ordinalIndexOf(firstKey, ".", firstKeyDots.get(level)) + 1;
                            }
                            String newMasterKey = firstKey.substring(masterBeginIndex, nextDotPos);//segment of the current level
                            // Numbers the pseudo elements from 0; the first key's segment at this
                            // level is the starting name.
                            int currentNum = 0;
                            for(int v = 0; v < tablePairs.size(); v++) {
                                progress = (int) progress + ((double) v/tablePairs.size());
                                String pairKey = splitKeyValue(tablePairs.get(v)).get(0);
                                int pairBeginIndex = level > 0 ? StringUtils.ordinalIndexOf(pairKey, ".", dotPositions(pairKey).get(level)) + 1 : 1;
                                HashMap<Integer,Integer> pairDots = dotPositions(pairKey);
                                int segmentLevel = level + 1;
                                String holdStringTemp = pairKey.substring(pairBeginIndex, StringUtils.ordinalIndexOf(pairKey, ".", pairDots.get(segmentLevel)));//segment of the current level
                                // A new number starts whenever this key's segment differs from the
                                // previous pair's, so consecutive keys with the same name share
                                // one. Example: x.a.v, x.a.w, x.b.v are numbered 0, 0 and 1.
                                if(!holdStringTemp.equals(newMasterKey)) {
                                    currentNum++;
                                    newMasterKey = holdStringTemp;
                                }
                                for(int t = 0; t < commonParents.size(); t++) {
                                    if(pairKey.contains(commonParents.get(t))) {
                                        segmentLevel = level;
                                        break;
                                    }
                                }
                                HashMap<Integer, String> segments = pathSegments(tablePairs.get(v));
                                // pathSegments gives the key's prefixes by level, and the prefix
                                // through the differing name is replaced by "[n]". Example:
                                // "x.a.v":"1" becomes "[0].v":"1", which is then laid out like the
                                // first element of a root array.
                                tablePairs.set(v, tablePairs.get(v).replace(segments.get(segmentLevel), "\"" + "[" + Integer.toString(currentNum) + "]"));
                            }
                            // One rewrite is enough; the pairs now have root-array form and go on
                            // to grouping.
                            break levelLoop;
                        }
                    }
                    // Every key matched at this level, so the segment is appended to the shared
                    // prefix and the next level is compared.
                    if(subHeaderFinalTemp.equals("")) {
                        subHeaderFinalTemp = holdString;
                    } else {
                        subHeaderFinalTemp = subHeaderFinalTemp + "." + holdString;
                    }
                    level++;
                }
            } else {
                // Array roots get no label column; the column is only prepended for object roots.
                subHeader = "";
            }

            // Groups pairs by the number inside the first brackets, i.e. the top-level element
            // index. Example: "[2].name":"x" joins group 2. containedMaxIndex keeps the highest
            // index for the loop below.
            HashMap<Integer, ArrayList<String>> allPairsHashMap = new HashMap<>();
            int containedMaxIndex = 0;
            int secCount = 0;
            for(int s = 0; s < tablePairs.size(); s++) {
                String intString = tablePairs.get(s);
                secCount = intString.indexOf("[");
                int secCount2 = intString.indexOf("]");
                int containedIntTemp = Integer.parseInt(tablePairs.get(s).substring(secCount + 1, secCount2));
                if(containedIntTemp > containedMaxIndex) {
                    containedMaxIndex = containedIntTemp;
                }

                ArrayList<String> existing = allPairsHashMap.get(containedIntTemp);
                if(existing == null) {
                    allPairsHashMap.put(containedIntTemp, new ArrayList<String>());
                }
                ArrayList<String> groupPairs = allPairsHashMap.get(containedIntTemp);
                groupPairs.add(tablePairs.get(s));
                allPairsHashMap.put(containedIntTemp, groupPairs);
            }
            Log.d("JsonConverterLogic", "finished getting max array elements");
            // headers holds column names in first-seen order; indexLabels maps a row number to its
            // label; rows maps a row number to its key:value cells. Row 0 is left for headers, so
            // the first data row is 1.
            ArrayList<String> headers = new ArrayList<>();
            HashMap<Integer, String> indexLabels = new HashMap<>();
            HashMap<Integer, ArrayList<String>> rows = new HashMap<Integer, ArrayList<String>>();
            int counterFinal = tablePairs.size();
            Log.d("JsonConverterLogic", "jsonType: " + Integer.toString(containedChars));
            String finalOldHoldString = "";
            int index = 0;
            // index is the current row, finalIndex the furthest row reached inside one element,
            // and startFinalTemp2 the row just before the current element's first row. startInt is
            // the previous pair's top-level index, which starts at -1 so the first pair counts as
            // a new element.
            int finalIndex = 0;
            int progressTempHashCount = 0;
            int startFinalTemp2 = 0;
            int startInt = -1;
            // Groups are visited in index order 0 to containedMaxIndex, so elements fill rows top
            // to bottom.
            for(int m = 0; m < (containedMaxIndex + 1) && !cancelled; m++) {
                ArrayList<String> groupPairs = allPairsHashMap.get(m);
                String finalPairString = "";
                boolean reset = false;
                for(int n = 0; n < groupPairs.size(); n++) {
                    if(cancelled) {
                        break;
                    }
                    progressTempHashCount++;
                    // The fraction reaches 1 with the last pair, so this pass adds one whole unit.
                    progress = (int) progress + ((double) progressTempHashCount/counterFinal);
                    updateProgressIfChanged(progress);

                    ArrayList<String> pairsTemp = splitKeyValue(groupPairs.get(n));
                    String keyString = pairsTemp.get(0);
                    String key2String = pairsTemp.get(1);

                    // Removes element indices so all elements share one column name. Examples:
                    // "[0].a.b" becomes "a.b", and "[0].tags[1]" becomes "tags" because a key with
                    // more than one "[" also loses its last index.
                    String key1String = normalizePath(keyString, false);

                    // notArray is set when an unescaped "[" without a following backslash is still
                    // present after normalising, e.g. "[3]" for a primitive element of a root
                    // array. All such values share one "N/A" column. A key without "[" gives index
                    // -1, so the substring is the opening quote and the second test keeps notArray
                    // false.
                    boolean notArray = false;
                    int bracketIndex = key1String.indexOf("[");
                    String afterBracket = key1String.substring(bracketIndex + 1, bracketIndex + 2);
                    if (afterBracket.equals("\\") || bracketIndex == -1) {
                    } else {
                        notArray = true;
                        if(key1String.substring(bracketIndex - 1, bracketIndex).equals("\\")) {
                            notArray = false;
                        }
                    }

                    if (key1String.contains("\\<")) {
                        key1String = key1String.replaceAll("(\\\\<)[^&]*(>)\\.", "");
                    }

                    if (!headers.contains(key1String) && !notArray) {
                        headers.add(key1String);
                    } else if (notArray && !headers.contains("\"N/A\"")) {
                        headers.add("\"N/A\"");
                    }
                    HashMap<Integer,Integer> openBrackets = findSubstringPositions(keyString,"[");
                    HashMap<Integer,Integer> closeBrackets = findSubstringPositions(keyString,"]");
                    int afterLastBracket = StringUtils.ordinalIndexOf(keyString,"[",openBrackets.get(findMaxKey(openBrackets)));
                    int firstAfterLastBracket = StringUtils.ordinalIndexOf(keyString,"]",closeBrackets.get(findMaxKey(closeBrackets)));
                    int firstAfterLastBracket1 = firstAfterLastBracket + 1;
                    int afterLastBracket2 = afterLastBracket + 1;
                    // pairString decides row sharing: it is the key up to its last "]". Example:
                    // "[0].tags[1]" gives "[0].tags[1]", so each later element of a nested array
                    // opens its own row.
                    String pairString = keyString.substring(0, firstAfterLastBracket1);
                    int arrayFinal = Integer.parseInt(keyString.substring(afterLastBracket2, firstAfterLastBracket));
                    String beforeArrayFinalValues = "";
                    if (arrayFinal != 0) {
                        beforeArrayFinalValues = keyString.substring(0, firstAfterLastBracket1);
                    }
                    // An element at index 0 is cut back to the "]" before it, so "[0].tags[0]"
                    // gives "[0]" and shares the row with its element's plain fields.
                    if(arrayFinal == 0 && dotPositions(keyString).size() != 0) {
                        if(arrayFinal == 0 && dotPositions(keyString).size() > 0) {
                            int holdPos2 = StringUtils.ordinalIndexOf(keyString, "]", closeBrackets.get(findMaxKey(closeBrackets)));
                            if (findMaxKey(closeBrackets) - 1 > 0) {
                                holdPos2 = StringUtils.ordinalIndexOf(keyString, "]", closeBrackets.get(findMaxKey(closeBrackets) - 1));
                            }
                            pairString = keyString.substring(0, holdPos2 + 1);

                        } else {
                            pairString = beforeArrayFinalValues;
                        }
                    }
                    // The first bracket number equals the group m, so a change against startInt
                    // marks the first pair of a new top-level element.
                    int containedInt = Integer.parseInt(keyString.substring(keyString.indexOf("[") + 1, keyString.indexOf("]")));
                    if(startInt != containedInt) {
                        if(containedChars == 1) {
                            // Labels the row the next opened row will use (index + 1), which is
                            // where this element starts.
                            indexLabels.put(index + 1, "\"" + subHeaders.get(m) + "\"");
                        }
                        startInt = containedInt;
                        startFinalTemp2 = index;
                    }

                    // Same pairString as the pair that last opened a row, e.g. "[0].a" and "[0].b"
                    // both give "[0]", so the cell joins the current row.
                    if(finalOldHoldString.equals(pairString)) {
                        String holdString3;
                        String oldHoldString3;
                        // When the previous pair has more than one unescaped "[", arrayFinal is
                        // read from the previous key at the depth of finalPairString's last
                        // bracket, and the prefixes before that bracket are compared. Otherwise
                        // arrayFinal is 1, so no new row is opened.
                        if(n > 0) {
                            ArrayList<String> previousPair = splitKeyValue(groupPairs.get(n - 1));
                            String holdStringTemp = previousPair.get(0);
                            if(findSubstringPositions(holdStringTemp, "[").size() > 1) {
                                HashMap<Integer,Integer> holdPos2 = findSubstringPositions(finalPairString, "[");
                                HashMap<Integer,Integer> holdPos3 = findSubstringPositions(finalPairString, "]");
                                int holdPos = StringUtils.ordinalIndexOf(holdStringTemp, "[", holdPos2.get(findMaxKey(holdPos2)));
                                int holdPos1 = StringUtils.ordinalIndexOf(holdStringTemp, "]", holdPos3.get(findMaxKey(holdPos3)));
                                arrayFinal = Integer.parseInt(holdStringTemp.substring(holdPos + 1, holdPos1));
                                holdString3 = holdStringTemp.substring(0, holdPos);
                                oldHoldString3 = keyString.substring(0,StringUtils.ordinalIndexOf(keyString, "[", openBrackets.get(findMaxKey(findSubstringPositions(keyString,"[")))));
                            } else {
                                arrayFinal = 1;
                                holdString3 = "";
                                oldHoldString3 = "";
                            }
                        } else {
                            arrayFinal = 1;
                            holdString3 = "";
                            oldHoldString3 = "";
                        }

                        if(arrayFinal == 0 && !holdString3.equals(oldHoldString3)) {//if the array is empty and the direct parent array containing the element has changed, set the previous index plus one to the current index
                            index++;
                        }
                        // Row lists are created when first used, so row numbers with no cells have
                        // no entry in rows.
                        if(rows.get(index) == null) {
                            rows.put(index,new ArrayList<String>());
                        }
                        ArrayList<String> row = rows.get(index);
                        row.add(key1String + ":" + key2String);
                    } else {
                        String oldHoldStringTrimmed = "";
                        String holdStringTrimmed = "";
                        // Both trimmed strings are the first path segment after the top-level
                        // index, cut at its first "[". Example: "[0].tags[2]" gives tags. A string
                        // without a dot, such as "[0]", is kept whole.
                        if (finalOldHoldString.contains(".")) {
                            int holdPositionTemp = StringUtils.ordinalIndexOf(finalOldHoldString, ".", 2);
                            if (holdPositionTemp < 0) {
                                oldHoldStringTrimmed = finalOldHoldString.substring(finalOldHoldString.indexOf(".") + 1, finalOldHoldString.length() - 1);
                            }
                            while (holdPositionTemp >= 0) {
                                if (finalOldHoldString.substring(holdPositionTemp, holdPositionTemp + 1).equals(".")) {
                                    oldHoldStringTrimmed = finalOldHoldString.substring(finalOldHoldString.indexOf(".") + 1, holdPositionTemp);
                                    break;
                                } else {
                                    holdPositionTemp = finalOldHoldString.indexOf(".", holdPositionTemp + 1);
                                    if (holdPositionTemp < 0) {
                                        oldHoldStringTrimmed = finalOldHoldString.substring(finalOldHoldString.indexOf(".") + 1, finalOldHoldString.length() - 1);
                                    }
                                }
                            }
                            if (oldHoldStringTrimmed.contains("[")) {
                                oldHoldStringTrimmed = new StringBuilder(oldHoldStringTrimmed).delete(oldHoldStringTrimmed.indexOf("["), oldHoldStringTrimmed.length()).toString();
                            }
                        } else {
                            oldHoldStringTrimmed = finalOldHoldString;
                        }
                        if (keyString.contains(".")) {
                            int holdPositionTemp = StringUtils.ordinalIndexOf(keyString, ".", 2);
                            if (holdPositionTemp < 0) {
                                holdStringTrimmed = keyString.substring(keyString.indexOf(".") + 1, keyString.length() - 1);
                            }
                            while (holdPositionTemp >= 0) {
                                if (keyString.substring(holdPositionTemp, holdPositionTemp + 1).equals(".")) {
                                    holdStringTrimmed = keyString.substring(keyString.indexOf(".") + 1, holdPositionTemp);
                                    break;
                                } else {
                                    holdPositionTemp = finalOldHoldString.indexOf(".", holdPositionTemp + 1);
                                    if (holdPositionTemp < 0) {
                                        holdStringTrimmed = keyString.substring(keyString.indexOf(".") + 1, keyString.length() - 1);
                                    }
                                }
                            }
                            if (holdStringTrimmed.contains("[")) {
                                holdStringTrimmed = new StringBuilder(holdStringTrimmed).delete(holdStringTrimmed.indexOf("["), holdStringTrimmed.length()).toString();
                            }
                        } else {
                            holdStringTrimmed = keyString;
                        }

                        // When the previous row-opening pair belonged to a different nested array
                        // of the same element m, index goes back to the element's start so the new
                        // array fills rows from the element's first row. finalIndex keeps the
                        // furthest row. Example: tags in rows 1 to 3 is followed by ids[0] in row
                        // 1 and ids[1] in row 2.
                        if(!oldHoldStringTrimmed.contains("[") && !oldHoldStringTrimmed.equals(holdStringTrimmed) && !oldHoldStringTrimmed.equals("") && Integer.parseInt(finalOldHoldString.substring(2, finalOldHoldString.indexOf("]"))) == m) {
                            finalIndex = index > finalIndex ? index : finalIndex;
                            index = startFinalTemp2;
                            reset = true;
                        }
                        index++;

                        if(rows.get(index) == null) {
                            rows.put(index, new ArrayList<String>());
                        }
                        ArrayList<String> row = rows.get(index);
                        row.add(key1String + ":" + key2String);

                        // Remembers the key and pairString of the pair that opened this row, for
                        // the comparisons on later pairs.
                        finalPairString = keyString;
                        finalOldHoldString = pairString;
                    }
                }
                // After an element whose arrays were overlaid, the next element starts below the
                // furthest row any of them reached.
                if(reset) {
                    index = finalIndex;
                }
            }
            Log.d("JsonConverterLogic","finished getting rows");

            if(!cancelled) {
                // The largest row number sets the table height; row 0 is added for headers.
                int maxGotten = 0;
                for(Integer rowKey : rows.keySet()) {
                    if (rowKey > maxGotten) {
                        maxGotten = rowKey;
                    }
                }
                ArrayList<ArrayList<String>> finalRowsTemp = new ArrayList<ArrayList<String>>();

                for(int i = 0; i < maxGotten + 1; i++) {
                    // i/maxGotten reaches 1 on the last row, so the blank-table pass adds one
                    // whole unit.
                    progress = (int) progress + ((double) i/maxGotten);
                    updateProgressIfChanged(progress);
                    finalRowsTemp.add(i, new ArrayList<String>());
                    for(int n = 0; n < headers.size(); n++) {
                        if (i == 0) {
                            finalRowsTemp.get(i).add(headers.get(n));
                        } else {
                            // Every data cell starts as "-", so a column an element lacks shows
                            // "-".
                            finalRowsTemp.get(i).add("-");
                        }
                    }
                }
                Log.d("JsonConverterLogic","finished creating blank csv");

                for (int i = 1; i <= maxGotten; i++) {
                    progress = (int) progress + ((double) i/maxGotten);
                    updateProgressIfChanged(progress);
                    // Each stored cell is placed in the column whose header equals its normalised
                    // key.
                    ArrayList<String> rowPairs = rows.get(i);
                    for(int n = 0; n < rowPairs.size(); n++) {
                        ArrayList<String> cellPair = splitKeyValue(rowPairs.get(n));
                        String key1 = cellPair.get(0);
                        if(key1.contains("\\<")) {
                            key1 = key1.replaceAll("(\\\\<)[^&]*(>)\\.", "");
                        }
                        String indexHash = cellPair.get(1);
                        int cellIndex = headers.indexOf(key1);
                        // Keys with exactly one unescaped "[" not followed by a backslash go to
                        // the "N/A" column, matching the headers built above.
                        if(findSubstringPositions(key1,"[").size() == 1 && !key1.substring(findSubstringPositions(key1, "[").get(1) + 1, findSubstringPositions(key1,"[").get(1) + 2).equals("\\")) {
                            cellIndex = headers.indexOf("\"N/A\"");
                        }
                        finalRowsTemp.get(i).set(cellIndex, indexHash);
                    }
                }

                Log.d("JsonConverterLogic","finished csv data placement");

                // For object roots a label column is prepended: the shared prefix heads it, and
                // rows where an element starts show that element's name.
                if(containedChars == 1) {
                    for (int i = 0; i < finalRowsTemp.size(); i++) {
                        if(i == 0) {
                            finalRowsTemp.get(0).add(0, subHeader);
                        } else if (indexLabels.get(i) != null){
                            finalRowsTemp.get(i).add(0, indexLabels.get(i));
                        } else {
                            finalRowsTemp.get(i).add(0, "-");
                        }
                    }
                }
                writeOutput(finalRowsTemp, fileOutput, path);
            }
            return;
        }
    }

    /**
     * Collects every index of the character, escaped or not; normalizePath uses it for dot
     * positions.
     */
    private ArrayList<Integer> findCharPositions(String toParse, Character toSearch) {

        ArrayList<Integer> results = new ArrayList<Integer>();
        StringBuilder toParseBuild = new StringBuilder(toParse);

        int pos1 = toParseBuild.indexOf(Character.toString(toSearch));

        while(pos1 >= 0) {
            results.add(pos1);
            pos1 = toParseBuild.indexOf(Character.toString(toSearch), pos1 + 1);
        }

        return results;
    }

    // removes array indices from a path so that all elements of an array share one column name
    private String normalizePath(String key1String, boolean last) {
        // First step: when the key ends in "]" before its closing quote and either last is true or
        // it holds more than one "[", the last bracket group is removed unless the bracket is
        // followed by a backslash. Example with last true: "a[3]" becomes "a".
        if (key1String.substring(key1String.length() - 2, key1String.length() - 1).equals("]") && (StringUtils.countMatches(key1String, "[") > 1 || last)) {
            for(int b = key1String.length(); b > 0; b--) {
                if(key1String.substring(b - 1, b).equals("[")) {
                    if(!key1String.substring(b, b + 1).equals("\\")) {
                        key1String = new StringBuilder(key1String).delete(b - 1, key1String.length() - 1).toString();
                    }
                    break;
                }
            }
        }

        // Second step: each bracket group directly before a dot is removed, and later dot
        // positions are shifted by the removed length. Example: "[0].a[1].b" becomes ".a.b".
        ArrayList<Integer> dots = findCharPositions(key1String, '.');
        for(int i = 0; i < dots.size(); i++) {
            if(key1String.substring(dots.get(i) - 1, dots.get(i)).equals("]")) {
                int finalPos = dots.get(i) - 1;
                int firstPos = 0;
                for(int p = finalPos; p >= 0; p--) {
                    if(key1String.substring(p, p + 1).equals("[")) {
                        firstPos = p;
                        break;
                    }
                }
                StringBuilder builder = new StringBuilder(key1String);
                int totalNum = finalPos - firstPos + 1;
                for(int d = 0; d < totalNum; d++) {
                    key1String = builder.deleteCharAt(firstPos).toString();
                }
                for(int x = i; x < dots.size(); x++) {
                    dots.set(x, dots.get(x) - totalNum);
                }
            }
        }

        // A root-array key is left with a dot after the opening quote, which is removed so ".a.b"
        // becomes "a.b".
        if(key1String.substring(1,2).equals(".")) {
            key1String = new StringBuilder(key1String).deleteCharAt(1).toString();
        }
        return key1String;
    }

    /**
     * Maps the ordinal of each occurrence not preceded by a backslash to its ordinal among all
     * occurrences, because StringUtils.ordinalIndexOf counts escaped ones too. Example: in
     * "a\[x[1]" the unescaped "[" is entry 1 mapped to 2, and ordinalIndexOf with 2 finds index 5.
     * Only one-character substrings are matched.
     */
    private HashMap<Integer, Integer> findSubstringPositions(String dataString, String substring) {
        HashMap<Integer, Integer> positions = new HashMap<>();
        int position = dataString.indexOf(substring);
        int count = 1;
        int gotten = 0;
        while(position >= 0) { //find all occurrences not escaped by a backslash

            if (dataString.substring(position, position + 1).equals(substring) && position == 0) {
                positions.put(count, count + gotten);
                count++;
            } else if (dataString.substring(position, position + 1).equals(substring) && !dataString.substring(position - 1, position).equals("\\")) {
                positions.put(count, count + gotten); //add gotten so the numbers line up
                count++;
            } else if (dataString.substring(position, position + 1).equals(substring) && position != 0 && dataString.substring(position - 1, position).equals("\\")) {
                gotten++;
            }
            position = dataString.indexOf(substring, position + 1);
        }
        return positions;
    }

    /**
     * Returns 0 for an empty map; since the position maps are keyed 1 to n, the result equals
     * their count.
     */
    private int findMaxKey(HashMap<Integer,Integer> tempInputHashMap) {
        int maxNum = 0;
        for(Integer key : tempInputHashMap.keySet()) {
            if(key > maxNum) {
                maxNum = key;
            }
        }
        return maxNum;
    }

    /**
     * Lays out pairs by array index: columns are paths with all indices removed, each array
     * element gets its own row, and an element holding nested arrays takes as many rows as its
     * largest nested array needs. Row 0 holds the headers and keys without arrays share row 1.
     */
    private void buildTable(ArrayList<String> tablePairs, int fileOutput, String path) {
        ArrayList<String> finalCommas = new ArrayList<String>();

        Log.d("JsonConverterLogic","hello0: " + Double.toString(progress));

        LinkedHashMap<String, ArrayList<String>> matrixTemp = new LinkedHashMap<String, ArrayList<String>>();

        for(int n = 0; n < tablePairs.size(); n++) {
            if(cancelled) {
                break;
            }
            progress = (int) progress + ((double) (n + 1)/tablePairs.size());
            updateProgressIfChanged(progress);
            String pairKey = splitKeyValue(tablePairs.get(n)).get(0);
            String arrayPathTemp = normalizePath(pairKey, true);

            // Column names in first-seen order, e.g. "a[0].b[2]" becomes "a.b".
            if (!finalCommas.contains(arrayPathTemp)) {
                finalCommas.add(arrayPathTemp);
            }

            HashMap<Integer,Integer> closeBrackets = findSubstringPositions(pairKey,"]");
            int bracketDepth = findMaxKey(closeBrackets);

            // Only keys with nested arrays record sizes. Each bracket before the last marks an
            // element that can span several rows.
            if(bracketDepth > 1) {
                ArrayList<String> matrixPathsTemp = new ArrayList<>();
                for(int i = 1; i < findMaxKey(findSubstringPositions(pairKey, "]")); i++) {
                    int prefixEnd = StringUtils.ordinalIndexOf(pairKey, "]", closeBrackets.get(i)) + 1;
                    // Collects the key up to each "]" except the last. Example: "a[0].b[1].c[2]"
                    // gives "a[0] and "a[0].b[1] (each with the opening quote).
                    matrixPathsTemp.add(pairKey.substring(0, prefixEnd));
                }
                for (String key : matrixPathsTemp) {
                    ArrayList<String> remainders = matrixTemp.get(key);
                    if (remainders == null) {
                        matrixTemp.put(key, new ArrayList<String>());
                    }
                    int queryInt = findSubstringPositions(key, "]").size();
                    int remainderStart = StringUtils.ordinalIndexOf(pairKey, "]", queryInt) + 2;
                    int remainderEnd = StringUtils.ordinalIndexOf(pairKey, "]", findMaxKey(closeBrackets)) + 1;
                    // The remainder runs from after the prefix's "]" and the dot after it up to
                    // the key's last "]", e.g. b[2] for key "a[0].b[2]" and prefix "a[0].
                    String pathRemainder = pairKey.substring(remainderStart, remainderEnd);

                    if (!matrixTemp.get(key).contains(pathRemainder)) {
                        matrixTemp.get(key).add(pathRemainder);

                        // Keeps one remainder per nested array: a new remainder with the same text
                        // before its last "[" replaces the older one, and a remainder contained in
                        // another is dropped, so the last element seen remains.
                        if (matrixTemp.get(key).size() > 1) {
                            String oldPathRemainder = matrixTemp.get(key).get(matrixTemp.get(key).size() - 2);
                            int gotten3 = oldPathRemainder.substring(0, StringUtils.ordinalIndexOf(oldPathRemainder, "[", findMaxKey(findSubstringPositions(oldPathRemainder, "[")))).length();
                            int gotten4 = pathRemainder.substring(0, StringUtils.ordinalIndexOf(pathRemainder, "[", findMaxKey(findSubstringPositions(pathRemainder, "[")))).length();
                            if (oldPathRemainder.substring(0, gotten3).equals(pathRemainder.substring(0, gotten4))) {
                                matrixTemp.get(key).remove(oldPathRemainder);
                            }
                            if (pathRemainder.contains(oldPathRemainder)) {
                                matrixTemp.get(key).remove(oldPathRemainder);
                            }
                            if (oldPathRemainder.contains(pathRemainder)) {
                                matrixTemp.get(key).remove(pathRemainder);
                            }
                        }
                    }
                }
            }
        }

        Log.d("JsonConverterLogic","hello1: " + Double.toString(progress));

        LinkedHashMap<String, Integer> matrixSizeTemp = new LinkedHashMap<String, Integer>();
        ArrayList<String> objectsTemp;
        HashMap<String,Integer> indexTemp;
        int matrixMax;
        int keyCount = 0;
        // Per prefix, remainders with the same normalised path add up their (last index + 1), and
        // the prefix's size is the largest such sum. Example: prefix "a[0] with remainder b[2]
        // needs 3 rows.
        for(String key : matrixTemp.keySet()) {
            if(cancelled) {
                break;
            }
            keyCount++;
            progress = (int) progress + ((double) keyCount/matrixTemp.size());
            updateProgressIfChanged(progress);
            objectsTemp = matrixTemp.get(key);
            indexTemp = new HashMap<>();
            matrixMax = 0;
            for(int i = 0; i < objectsTemp.size(); i++) {
                String quotedRemainder = "\"" + objectsTemp.get(i) + "\"";
                String arrayPathTemp = normalizePath(quotedRemainder, true);

                if(indexTemp.get(arrayPathTemp) == null) {
                    indexTemp.put(arrayPathTemp, 0);
                }
                // Despite the name, dotPos is the number inside the remainder's last brackets,
                // i.e. the last element index seen.
                int dotPos = Integer.parseInt(objectsTemp.get(i).substring(StringUtils.ordinalIndexOf(objectsTemp.get(i),"[", findSubstringPositions(objectsTemp.get(i),"[").get(findMaxKey(findSubstringPositions(objectsTemp.get(i),"[")))) + 1, StringUtils.ordinalIndexOf(objectsTemp.get(i),"]", findSubstringPositions(objectsTemp.get(i),"]").get(findMaxKey(findSubstringPositions(objectsTemp.get(i),"]"))))));
                if(indexTemp.get(arrayPathTemp) + dotPos + 1 > matrixMax) {
                    matrixMax = indexTemp.get(arrayPathTemp) + dotPos + 1;
                }
                indexTemp.put(arrayPathTemp, indexTemp.get(arrayPathTemp) + dotPos + 1);
            }
            // Stored without the leading quote because the lookups below build paths starting
            // after the quote.
            matrixSizeTemp.put(key.substring(1, key.length()), matrixMax);
        }

        // With no nested arrays the sizing loop adds no unit, so one is added here to keep the
        // total at six.
        if(matrixTemp.size() == 0) {
            ++progress;
        }
        Log.d("JsonConverterLogic","hello2: " + Double.toString(progress));

        ArrayList<ArrayList<String>>  commas = new ArrayList<ArrayList<String>>();

        // Row 0 is the column list itself, so it serves as the header row.
        commas.add(finalCommas);

        int tempInt;
        int posTemp;
        String tempString;
        int posBase;
        int posMax;

        for(int i = 0; i < tablePairs.size(); i++) {
            if(cancelled) {
                break;
            }
            progress = (int) progress + ((double) (i + 1) / tablePairs.size());
            updateProgressIfChanged(progress);
            ArrayList<String> pair = splitKeyValue(tablePairs.get(i));

            String key1String = pair.get(0);
            String key2String = pair.get(1);
            HashMap<Integer, Integer> openBrackets = findSubstringPositions(key1String, "[");

            // Keys with no unescaped "[" all share row 1, which is created and filled with "-" the
            // first time one appears.
            if (openBrackets.size() == 0) {
                if (commas.size() == 1) {
                    commas.add(new ArrayList<String>());
                    for (int n = 0; n < finalCommas.size(); n++) {
                        commas.get(1).add("-");
                    }
                }
                commas.get(1).set(finalCommas.indexOf(normalizePath(key1String, true)), key2String);
            } else {
                HashMap<Integer, Integer> closeBrackets = findSubstringPositions(key1String, "]");

                // tempInt starts at row 1 below the headers, and posBase 1 skips the key's opening
                // quote.
                tempInt = 1;
                posBase = 1;

                for (int t = 1; t <= closeBrackets.size(); t++) {//each square bracket in the json path
                    tempString = key1String.substring(posBase, StringUtils.ordinalIndexOf(key1String, "]", closeBrackets.get(t)) + 1);//path up to the current square bracket
                    HashMap<Integer, Integer> pathOpenBrackets = findSubstringPositions(tempString, "[");
                    HashMap<Integer, Integer> pathCloseBrackets = findSubstringPositions(tempString, "]");
                    posTemp = StringUtils.ordinalIndexOf(tempString, "[", pathOpenBrackets.get(findMaxKey(pathOpenBrackets))) + 1;
                    posMax = StringUtils.ordinalIndexOf(tempString, "]", pathCloseBrackets.get(findMaxKey(pathCloseBrackets)));
                    int elementIndex = Integer.parseInt(tempString.substring(posTemp, posMax));

                    for (int q = 0; q < elementIndex; q++) { //add the rows taken by all earlier elements of this array
                        String tempMasterKeyFinal = tempString.substring(0, posTemp) + Integer.toString(q) + tempString.substring(posMax, tempString.length());
                        if (matrixSizeTemp.get(tempMasterKeyFinal) != null) {
                            tempInt += matrixSizeTemp.get(tempMasterKeyFinal);
                        }
                    }
                }
                // When the path up to the last "]" is not a recorded prefix (an innermost array),
                // its index is added as an offset. Example: with a[0] sized 3, "a[0].b[2]" lands
                // in row 1+2 = 3 and "a[1].b[0]" in row 1+3+0 = 4.
                if (matrixSizeTemp.get(key1String.substring(1, StringUtils.ordinalIndexOf(key1String, "]", closeBrackets.get(findMaxKey(closeBrackets))) + 1)) == null) {
                    tempInt += Integer.parseInt(key1String.substring(StringUtils.ordinalIndexOf(key1String, "[", openBrackets.get(findMaxKey(openBrackets))) + 1, StringUtils.ordinalIndexOf(key1String, "]", closeBrackets.get(findMaxKey(closeBrackets)))));
                }

                if (tempInt >= commas.size()) { //add rows if current index doesn't exist
                    // Missing rows up to the target are appended, each filled with "-" for every
                    // column.
                    for (int u = commas.size(); u < tempInt + 1; u++) {
                        commas.add(new ArrayList<String>());
                        for (int r = 0; r < finalCommas.size(); r++) {
                            commas.get(u).add("-");
                        }
                    }
                }

                // The cell goes to the column of the key with all indices removed.
                commas.get(tempInt).set(finalCommas.indexOf(normalizePath(key1String, true)), key2String);
            }
        }

        Log.d("JsonConverterLogic","hello3: " + Double.toString(progress));

        writeOutput(commas, fileOutput, path);
    }

    /**
     * Reads the stream to its end, closes it and decodes the bytes as UTF-8.
     * Returns null if reading throws.
     */
    public static String readStream(InputStream inputStream) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads up to 8 KB per call until read returns -1, so the whole stream is held in
            // memory before decoding.
            for (int count; (count = inputStream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            inputStream.close();
            return bytes.toString("UTF-8");

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * csvData row 0 holds headers and each row is as wide as row 0. fileOutput 1 builds a CSV text
     * and 0 an XLSX workbook; other values write nothing. Both are skipped after cancel.
     */
    private void writeOutput(ArrayList<ArrayList<String>> csvData, int fileOutput, String path) {
        if(!cancelled) {
            int numRows = csvData.size();
            ArrayList<String> firstLine = csvData.get(0);

            if (fileOutput == 1) {
                double numRowsDouble = numRows;
                // Rows per part when the lines are split into about 120 parts; below 1 when there
                // are fewer than 120 rows.
                double numRowsDoubleTemp = numRowsDouble / 120;
                ArrayList<String> csvDataParts2 = new ArrayList<String>();
                HashMap<Integer, String> csvDataParts = new HashMap<Integer, String>();
                String csvDataFinal = "";
                String part = "";
                String newLineStr = System.getProperty("line.separator");
                for (int j = 0; j < numRows; j++) {
                    progress = (int) progress + ((double) (j + 1)/numRows);
                    updateProgressIfChanged(progress);
                    csvDataParts2.add("");
                    for (int k = 0; k < firstLine.size(); k++) {
                        if (k != firstLine.size() - 1) {
                            String temp = csvData.get(j).get(k);
                            if(j == 0) {
                                // Only header cells are unescaped, turning \[, \] and \. back into
                                // [, ] and "." so column names read as in the JSON.
                                if(temp.contains("\\[")) {
                                    temp = temp.replaceAll("\\\\\\[", "\\[");
                                }
                                if(temp.contains("\\]")) {
                                    temp = temp.replaceAll("\\\\\\]", "\\]");
                                }
                                if(temp.contains("\\.")) {
                                    temp = temp.replaceAll("\\\\\\.", ".");
                                }
                            }
                            // A value holding the platform line separator would break the record
                            // over lines, so the separator is replaced by the two characters \n.
                            if(temp.contains(newLineStr)) {
                                temp = temp.replaceAll(newLineStr, "\\\\n");
                            }
                            // Values arrive wrapped in quotes with inner quotes escaped as \";
                            // each becomes "" so the cell is a quoted CSV field, e.g. "say \"hi\""
                            // becomes "say ""hi""".
                            if (temp.contains("\"")) {
                                temp = temp.replaceAll("\\\\\"", "\"\"");
                            }
                            csvDataParts2.set(j, csvDataParts2.get(j) + temp + ",");
                        } else if (k == firstLine.size() - 1) {
                            String temp = csvData.get(j).get(k);
                            if(j == 0) {
                                if (temp.contains("\\[")) {
                                    temp = temp.replaceAll("\\\\\\[", "\\[");
                                }
                                if (temp.contains("\\]")) {
                                    temp = temp.replaceAll("\\\\\\]", "\\]");
                                }
                                if (temp.contains("\\.")) {
                                    temp = temp.replaceAll("\\\\\\.", ".");
                                }
                            }
                            if(temp.contains(newLineStr)) {
                                temp = temp.replaceAll(newLineStr, "\\\\n");
                            }
                            if (temp.contains("\"")) {
                                temp = temp.replaceAll("\\\\\"", "\"\"");
                            }
                            csvDataParts2.set(j, csvDataParts2.get(j) + temp + "\n");

                            // group the lines into about 120 parts before joining them
                            int splitIndex2 = 0;
                            if(numRowsDoubleTemp >= 1) {
                                if(j != 0) {
                                    // Example with 240 rows: numRowsDoubleTemp is 2, rows 1 and 2
                                    // go to part 0, rows 3 and 4 to part 1, and row 239 to part
                                    // 119. Row 0 and every row of a table under 120 rows go to
                                    // part 0.
                                    splitIndex2 = (int) (Math.ceil(((double) j / numRowsDoubleTemp))) - 1;
                                }
                            }

                            if(csvDataParts.get(splitIndex2) == null) {
                                csvDataParts.put(splitIndex2, "");
                            }
                            part = csvDataParts.get(splitIndex2);
                            csvDataParts.put(splitIndex2, part + csvDataParts2.get(j));
                        }
                    }
                }
                Log.d("JsonConverterLogic","finished creating csv string array");

                // Parts are joined in number order, so rows keep their order.
                for(int p = 0; p < csvDataParts.size(); p++) {
                    csvDataFinal = csvDataFinal + csvDataParts.get(p);
                }

                // Creates the output directory and any missing parents.
                File file = new File(path);
                if (!file.exists()) {
                    file.mkdirs();
                }

                if(!cancelled) {
                    try {
                        // The CSV text is first written as fileName.txt in UTF-8; println adds a
                        // trailing line separator.
                        PrintWriter writer = new PrintWriter(path + File.separator + fileName + ".txt", "UTF-8");
                        writer.println(csvDataFinal);
                        writer.close();
                    } catch (FileNotFoundException e) {
                        System.out.println("File not found");
                    } catch (UnsupportedEncodingException e) {
                        System.out.println("UnsupportedEncodingException");
                    }
                }

                // On the paths shown this increment brings progress to 6, which makes
                // updateProgress move baseProgress on to the next file.
                updateProgress(++progress);

                if(!cancelled) {
                    File fileTemp = new File(path + File.separator + fileName + ".txt");
                    File fileTemp2 = new File(path + File.separator + fileName + ".csv");
                    int numTemp = 1;
                    // In silent mode the .txt file is left as written and nothing is recorded.
                    if(!silent) {
                        // When the replace preference is false, "name (1).csv", "name (2).csv" and
                        // so on are tried until a name is free; when true, the plain name is used.
                        if (!Preferences.getBoolean("IS_REPLACE_EXISTING_FILE", activity)) {
                            while (fileTemp2.exists()) {
                                fileTemp2 = new File(path + File.separator + fileName + " (" + Integer.toString(numTemp) + ").csv");
                                numTemp++;
                            }
                        }

                        // Only a .txt that was written and renamed is recorded.
                        if (fileTemp.renameTo(new File(fileTemp2.getAbsolutePath()))) {
                            outputPaths.add(fileTemp2.getAbsolutePath());

                            // The entry stores the file's path and the current time in
                            // milliseconds since the epoch; the time zone does not change that
                            // value.
                            UrlEntity file1 = new UrlEntity(fileTemp2.getAbsolutePath(), Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis());
                            ApplicationJSONConverter.getJsonDao().insert(file1);
                        }
                    }
                }
                Log.d("JsonConverterLogic","finished file output of csv data");
            } else if (fileOutput == 0) {
                // The streaming workbook keeps only recent rows in memory and writes the rest to a
                // temporary file.
                SXSSFWorkbook wb = new SXSSFWorkbook();
                // createSafeSheetName turns the base name into a valid sheet name.
                SXSSFSheet sh = wb.createSheet(WorkbookUtil.createSafeSheetName(fileName.replace(".csv", "")));
                // Freezes the header row so it stays visible while scrolling.
                sh.createFreezePane(0, 1);
                Log.d("JsonConverterLogic", "max: " + numRows);
                for (int j = 0; j < numRows; ++j) {
                    if (cancelled) {
                        break;
                    }
                    progress = (int) progress + ((double) (j + 1) / numRows);
                    updateProgressIfChanged(progress);
                    Row row = sh.createRow(j);

                    // The row width comes from row 0, which every row matches.
                    for (int k = 0; k < csvData.get(0).size(); ++k) {
                        Cell cell = row.createCell(k);
                        String temp = csvData.get(j).get(k);

                        // Strips one pair of surrounding quotes so cells show the bare value.
                        if (temp.substring(0, 1).equals("\"") && temp.substring(temp.length() - 1, temp.length()).equals("\"")) {
                            temp = temp.substring(1, temp.length() - 1);
                        }
                        cell.setCellValue(temp);
                    }
                }

                Log.d("JsonConverterLogic","isCancelled: " + cancelled);

                // After a cancel nothing is written and the workbook is only disposed.
                if(!cancelled) {
                    File file = new File(path);
                    if (!file.exists()) {
                        file.mkdirs();
                    }

                    try {
                        File xlsxFile = new File(path + File.separator + fileName + ".xlsx");
                        int numTemp2 = 1;
                        if (!Preferences.getBoolean("IS_REPLACE_EXISTING_FILE", activity)) {
                            while (xlsxFile.exists()) {
                                xlsxFile = new File(path + File.separator + fileName + " (" + Integer.toString(numTemp2) + ").xlsx");
                                numTemp2++;
                            }
                        }

                        // try-with-resources closes the stream whether or not the write succeeds.
                        try (FileOutputStream fileOut = new FileOutputStream(xlsxFile.getAbsolutePath())) {
                            wb.write(fileOut);
                        }
                        // The path is recorded only after a successful write; IO errors are logged
                        // and nothing is recorded.
                        outputPaths.add(xlsxFile.getAbsolutePath());

                        UrlEntity file1 = new UrlEntity(xlsxFile.getAbsolutePath(), Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis());
                        ApplicationJSONConverter.getJsonDao().insert(file1);
                    } catch (FileNotFoundException e) {
                        Logger.getLogger(JsonConverterTask.class.getName()).log(Level.SEVERE, null, e);
                    } catch (IOException e) {
                        Logger.getLogger(JsonConverterTask.class.getName()).log(Level.SEVERE, null, e);
                    }

                    // The final unit brings this file's progress to 6.
                    updateProgress(++progress);
                }
                // removes the sheet's temporary file
                wb.dispose();
            }
        }
        Log.d("JsonConverterLogic","final_" + fileName + ": " + Double.toString(progress));
    }

    /**
     * The percentage is progressValue/6*100, e.g. 3 gives 50%. Overall progress is
     * currentProgress/totalProgress, scaled to the ClipDrawable level range 0 to 10000 and to a
     * percentage. Example: 9 of 12 gives level 7500 and 75%. currentProgress is read when the
     * Runnable runs, so a later change is shown.
     */
    private void updateProgress(final double progressValue) {
        if(!silent && !cancelled) {
            final double percent = progressValue/6*100;

            // Exactly 6 means the file is finished, so its six units move into baseProgress.
            if (progressValue == 6) {
                baseProgress += 6;
                currentProgress = baseProgress;
            } else {
                currentProgress = baseProgress + progressValue;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress((int) percent);
                    statusText.setText(fileName + ".json: " + Integer.toString((int) percent) + "%");
                    levelDrawable.setLevel((int)(((double) currentProgress / (double) totalProgress) * 10000));
                    percentText.setText(Integer.toString((int)(((double) currentProgress / (double) totalProgress) * 100)) + "%");

                    // A cancel between posting and running resets the file bar to 0.
                    if(cancelled) {
                        progressBar.setProgress(0);
                    }
                }
            });
        }
    }

    // like updateProgress, but only posts to the UI when the whole percentage has grown
    private void updateProgressIfChanged(final double progressValue) {
        // Shares updateProgress's scale and completion rule but posts only when the whole
        // percentage rises above the last one posted.
        if(!silent && !cancelled) {
            final double percent = progressValue/6*100;

            // The first value of 1% or more is only remembered, not posted. lastProgress starts
            // again at 0 for each file.
            if (lastProgress == 0) {
                int firstProgress = (int) percent;
                if (firstProgress >= 1) {
                    Log.d("JsonConverterLogic", "quack: " + lastProgress + " | bark: " + firstProgress);
                    lastProgress = firstProgress;
                }
            }

            if (progressValue == 6) {
                baseProgress += 6;
                currentProgress = baseProgress;
            } else {
                currentProgress = baseProgress + progressValue;
            }

            // Example: 2.41 units is 40.2% and 2.45 is 40.8%, both 40, so only the first is
            // posted.
            int progressInt = (int) percent;
            if (progressInt > lastProgress) {
                Log.d("JsonConverterLogic", "progressInt: " + Integer.toString(progressInt) + " | prevProgress: " + Integer.toString(lastProgress));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress((int) percent);
                        statusText.setText(fileName + ".json: " + Integer.toString((int) percent) + "%");
                        levelDrawable.setLevel((int)(((double) currentProgress / (double) totalProgress) * 10000));
                        percentText.setText(Integer.toString((int)(((double) currentProgress / (double) totalProgress) * 100)) + "%");

                        if(cancelled) {
                            progressBar.setProgress(0);
                        }
                    }
                });
                lastProgress = progressInt;
            }
        }
    }

    /**
     * A download fills the same 6-unit slot as a file: 50% is 3 units. completed adds 6 to
     * baseProgress. silent is not checked, so this needs the view-mode constructor.
     */
    public void updateDownloadProgress(final int percent, final String filename, final boolean completed) {
        if(!cancelled) {
            double currentPercent = (((double)percent/(double)100) * 6);

            if (completed) {
                Log.d("JsonConverterLogic", "sad");
            }

            if (completed) {
                baseProgress += 6;
                currentProgress = baseProgress;
            } else {
                currentProgress = baseProgress + currentPercent;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(percent);
                    statusText.setText("Downloading " + filename + ": " + Integer.toString(percent) + "%");
                    levelDrawable.setLevel((int) (((double) currentProgress / (double) totalProgress) * 10000));
                    percentText.setText(Integer.toString((int) (((double) currentProgress / (double) totalProgress) * 100)) + "%");
                }
            });
        }
    }



    /**
     * Same mapping as findSubstringPositions, for dots: unescaped ordinal to ordinal among all
     * dots. Example: "a\.b.c" gives {1:2}, and ordinalIndexOf with 2 finds index 5.
     */
    private HashMap<Integer,Integer> dotPositions(String keyString) {
        HashMap<Integer,Integer> dotPos = new HashMap<>();
        int position = keyString.indexOf(".");
        int count = 1;
        int gotten = 0;
        while(position >= 0) {
            if (keyString.substring(position, position + 1).equals(".") && !keyString.substring(position - 1, position).equals("\\")) {
                dotPos.put(count, count + gotten);
                count++;
            } else if (keyString.substring(position, position + 1).equals(".") && keyString.substring(position - 1, position).equals("\\")) {
                gotten++;
            }
            position = keyString.indexOf(".", position + 1);
        }
        return dotPos;
    }

    /**
     * Takes a whole pair string and returns its prefixes by level, keyed from 1: the text before
     * each unescaped dot or each [\", then the whole string. Example: "x.a.v":"1" gives "x, "x.a
     * and the full pair.
     */
    private HashMap<Integer, String> pathSegments(String key1String) {
        String[] bracketNames = StringUtils.substringsBetween(key1String,"[\\\"","\\\"]");
        String[] escapedNames = new String[0];
        String keyString2 = key1String;
        // Dots inside bracketed names are escaped first so they do not count as level boundaries.
        if(bracketNames != null) {
            escapedNames = new String[bracketNames.length];
            for (int x = 0; x < bracketNames.length; x++) {
                String temp = bracketNames[x];
                for (int y = 0; y < temp.length(); y++) {
                    if (temp.substring(y, y + 1).equals(".")) {
                        StringBuilder builder = new StringBuilder(temp);
                        temp = builder.insert(y, "\\").toString();
                        y += 2;
                    }
                }
                escapedNames[x] = temp;
            }
            for(int x = 0; x < bracketNames.length; x++) {
                keyString2 = keyString2.replace(bracketNames[x], escapedNames[x]);

            }
        }

        HashMap<Integer, String> pathSegments = new HashMap<>();
        int counter = 1;
        for(int d = 1; d < (keyString2.length() - 2); d++) {
            if(keyString2.substring(d, d + 1).equals(".") && !keyString2.substring(d - 1, d).equals("\\") || keyString2.substring(d, d + 3).equals("[\\\"")) {
                pathSegments.put(counter, keyString2.substring(0, d));
                counter++;
            }
            if(d + 3 == keyString2.length() && !pathSegments.get(counter -1).equals(keyString2)) {
                pathSegments.put(counter, keyString2);
            }
        }
        // Escaped dots are restored so each prefix matches the pair's raw text when used in
        // String.replace.
        for(int n = 1; n <= pathSegments.size(); n++) {
            if(pathSegments.get(n).contains("\\.")) {
                pathSegments.put(n, pathSegments.get(n).replaceAll("\\\\\\.", "."));
            }
        }
        return pathSegments;
    }

    /**
     * Returns the key and the value, both with their quotes. The key is normalised so a bracketed
     * name becomes its own dotted level with its dots and brackets escaped. Example:
     * "a[\"x.y\"]":"1" gives key "a.x\.y" and value "1".
     */
    private ArrayList<String> splitKeyValue(String pair) {
        String key;
        String value;

        // With more than one colon the split must not be at every colon: the key ends at its first
        // unescaped quote after index 0. Example: "t":"12:30" gives key "t" and value "12:30".
        if(StringUtils.countMatches(pair, ":") != 1) {
            String pair2 = pair;
            if(pair2.substring(0,1).equals("{")) {
                pair2 = pair2.substring(1, pair2.length());
            }
            int finalIndex = 0;
            for(int d = 0; d < pair2.length(); d++) {
                if(pair2.substring(d, d + 1).equals("\"") && d > 0 && !pair2.substring(d - 1, d).equals("\\")) {
                    finalIndex = d;
                    break;
                }
            }
            key = pair2.substring(0, finalIndex + 1);
            if(key.substring(0,1).equals("{")) {
                key = key.substring(1, key.length());
            }
            // finalIndex is the key's closing quote, so +2 skips that quote and the colon.
            value = pair2.substring(finalIndex + 2, pair2.length());
            if(value.substring(value.length() - 1, value.length()).equals("}")) {
                value = value.substring(0, value.length() - 1);
            }
        } else {
            String[] tempSplit = pair.split(":");

            key = tempSplit[0];
            if(key.substring(0,1).equals("{")) {
                key = key.substring(1, key.length());
            }
            try {
                value = tempSplit[1];
                if(value.substring(value.length() - 1, value.length()).equals("}")) {
                    value = value.substring(0, value.length() - 1);
                }
            } catch(ArrayIndexOutOfBoundsException e) {
                // A pair with nothing after its colon gives the value "-", the same filler used
                // for empty cells.
                value = "-";
            }
        }
        // A dot is put before each [\" so the bracketed name becomes a separate path level.
        if(key.contains("[\\\"")) {
            for(int d = 0; d < key.length(); d++) {
                if(key.substring(d, d + 1).equals("[") && key.substring(d + 1, d + 2).equals("\\") && key.substring(d + 2, d + 3).equals("\"")) {
                    key = new StringBuilder(key).insert(d, ".").toString();
                    d++;
                }
            }
        }

        // Dots inside bracketed names are escaped so dotPositions and pathSegments do not treat
        // them as level boundaries.
        String[] bracketNames = StringUtils.substringsBetween(key,"[\\\"","\\\"]");
        String[] escapedNames = new String[0];
        if(bracketNames != null) {
            escapedNames = new String[bracketNames.length];
            for (int x = 0; x < bracketNames.length; x++) {
                String temp = bracketNames[x];
                for (int y = 0; y < temp.length(); y++) {
                    if (temp.substring(y, y + 1).equals(".")) {
                        StringBuilder builder = new StringBuilder(temp);
                        temp = builder.insert(y, "\\").toString();
                        y += 2;
                    }

                }
                escapedNames[x] = temp;
            }

            for(int x = 0; x < bracketNames.length; x++) {
                key = key.replace("[\\\"" + bracketNames[x] + "\\\"]", "[\\\"" + escapedNames[x] + "\\\"]");

            }
        }

        // Brackets inside names are escaped so the bracket scanners skip them as array markers.
        for(int u = 1; u <= StringUtils.countMatches(key,"[\\\""); u++) {
            int firstBracket = StringUtils.ordinalIndexOf(key, "[\\\"", u) + 3;
            int secondBracket = StringUtils.ordinalIndexOf(key, "\\\"]", u);
            String tempString = key.substring(firstBracket, secondBracket);
            if(tempString.contains("[") || tempString.contains("]")) {
                for(int h = 0; h < tempString.length(); h++) {
                    if(tempString.substring(h, h + 1).equals("[") || tempString.substring(h, h + 1).equals("]")) {
                        tempString = new StringBuilder(tempString).insert(h, "\\").toString();
                        h++;
                    }
                }
                key = key.substring(0,firstBracket) + tempString + key.substring(secondBracket,key.length());
            }
        }

        // With names escaped, the [\" and \"] delimiters are removed, leaving plain dotted levels.
        if(key.contains("[\\\"")) {
            key = key.replaceAll("\\[\\\\\"", "");
            key = key.replaceAll("\\\\\"\\]", "");
        }

        ArrayList<String> keyAndValue = new ArrayList<String>();
        keyAndValue.add(key);
        keyAndValue.add(value);
        return keyAndValue;
    }

    /**
     * Sets the divisor for overall progress and starts the overall count again at 0.
     */
    public void setTotalProgress(int totalTasks) {
        Log.d("JsonConverterLogic","total: " + totalTasks);
        totalProgress = totalTasks;
        currentProgress = 0;
        baseProgress = 0;
    }

    /**
     * Only changes the field; the views show it with the next progress post.
     */
    public void markHalfway() {
        currentProgress = totalProgress/2;
    }

    public ArrayList<String> getOutputPaths() {return outputPaths;}

    /**
     * Copies a file that failed to parse to a parseTmp folder under external storage, keeping its
     * name, and records it with the "ParseException:" prefix.
     */
    public void copyFailedParse(String fileLocation) {
        Log.d("JsonConverterLogic","parse url exception");

        String fileName = fileLocation.substring(fileLocation.lastIndexOf("/") + 1);
        String failedDir = Environment.getExternalStorageDirectory() + File.separator + "JSON Converter" + File.separator + "parseTmp";
        (new File(failedDir)).mkdirs();
        File tempFile2 = new File(failedDir + File.separator + fileName);
        if(!tempFile2.exists()) {
            try {
                tempFile2.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            copyFile((new File(fileLocation)), tempFile2);
        } catch (IOException e) {
            Log.e("JsonConverterLogic", "zod: " + e.toString());
        }
        // Recorded even when the copy failed; that error is only logged.
        outputPaths.add("ParseException:" + tempFile2.getAbsolutePath());
    }

    /**
     * Records a parse failure without copying; the given text follows the prefix.
     */
    public void addParseError(String jsonOutput) {
        outputPaths.add("ParseException:" + jsonOutput);
    }

    /**
     * Only sets the flag; running loops stop at their next check.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Copies in 1 KB chunks; the finally blocks close both streams even when the copy throws.
     */
    public static void copyFile(File src, File dst) throws IOException {
        Log.d("JsonConverterLogic","src: " + src.getAbsolutePath());
        Log.d("JsonConverterLogic","dst: " + dst.getAbsolutePath());
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                Log.d("JsonConverterLogic","finished copying");
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
