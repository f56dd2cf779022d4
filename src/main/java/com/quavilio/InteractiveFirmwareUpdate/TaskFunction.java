/*
 * Helpers for maps of named byte arrays and for Bluetooth characteristic values. sortByKey
 * reorders a map by descending key. transformMapToStringArray returns the map's keys as an array
 * and refills the shared static list with the matching values in the same order, so index i of the
 * array pairs with index i of otafileArrayStream. characteristicToHexString renders a value as
 * uppercase hex bytes joined by dashes.
 */
package com.quavilio.InteractiveFirmwareUpdate;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TaskFunction {
    /**
     * Shared by every caller and overwritten on each transformMapToStringArray call.
     */
    static ArrayList<byte[]> inputName= new ArrayList<>();

    /**
     * Returns the list itself, not a copy, filled by the last call to transformMapToStringArray.
     */
    public static ArrayList<byte[]> otafileArrayStream() {
        return inputName;
    }

    /**
     * Returns a LinkedHashMap, which keeps the sorted insertion order when iterated.
     */
    public static HashMap<String, byte[]> sortByKey(HashMap<String, byte[]> unSortedMap) {
        List<Map.Entry<String, byte[]>> list =
                new LinkedList<>(unSortedMap.entrySet());

        // Sorting the list by key in descending order
        Collections.sort(list, new Comparator<Map.Entry<String, byte[]>>() {
            public int compare(Map.Entry<String, byte[]> o1,
                               Map.Entry<String, byte[]> o2)
            {
                // Compares keys as plain strings, swapped for descending order: "9" comes before
                // "10", because '9' is greater than '1'.
                return (o2.getKey()).compareTo(o1.getKey());
            }
        });

        HashMap<String, byte[]> sortedMap = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> aa : list) {
            sortedMap.put(aa.getKey(), aa.getValue());
        }

        return sortedMap;
    }

    public static String[] transformMapToStringArray(HashMap<String, byte[]> hashMap){
        ArrayList<String> items = new ArrayList<>();
        inputName.clear();
        items.clear();
        // The order follows the given map's iteration order, so a sortByKey result keeps its
        // descending keys here.
        for(Map.Entry<String, byte[]> hash:hashMap.entrySet()){
            items.add(hash.getKey());
            inputName.add(hash.getValue());
        }

        //array to store the keys
        String[] stockArr = new String[items.size()];
        for(int i= 0 ;i<items.size();i++){
            stockArr[i]= items.get(i);
        }
        return stockArr;
    }

    public String characteristicToHexString(BluetoothGattCharacteristic characteristic) {
        char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
        byte[] rawvalue =characteristic.getValue();
        if (rawvalue == null) return "";
        final int length = rawvalue.length;
        if (length == 0) return "";
        // Each byte takes two hex digits plus a dash, except the last byte, which has no dash. For
        // example, {0x0A, 0xFF} needs 2*3-1 = 5 chars, giving "0A-FF".
        char[] out = new char[length * 3 - 1];
        for (int j = 0; j < length; j++) {
            // Masking turns a signed byte into 0..255, so -1 becomes 255, which prints as "FF".
            int v = rawvalue[j] & 0xFF;
            out[j * 3] = HEX_ARRAY[v >>> 4];
            out[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
            if (j != length - 1)
                out[j * 3 + 2] = '-';
        }
        return new String(out);
    }
}
