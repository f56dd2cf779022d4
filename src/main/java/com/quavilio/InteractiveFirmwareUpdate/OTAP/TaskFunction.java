/*
 * Helpers for listing OTA files and formatting BLE values. sortByKey orders a name-to-bytes map by
 * name, descending. transformMapToStringArray splits a map into an array of names and refills the
 * static inputName list with the matching byte arrays in the same order, so index i in both refers
 * to the same file. otafileArrayStream returns that list, and characteristicToHexString formats a
 * characteristic's bytes as dash-separated hex.
 */
package com.quavilio.InteractiveFirmwareUpdate.OTAP;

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
    public TaskFunction()
    {

    }
    //To Input Name
    static ArrayList<byte[]> inputName = new ArrayList<>();
    public static ArrayList<byte[]> otafileArrayStream()
    {
        return inputName;
    }
    public static HashMap<String,byte[]> sortByKey(HashMap<String,byte[]> hm){
        //create a list from elements of hash map
        List<Map.Entry<String,byte[]>> list=new LinkedList<Map.Entry<String, byte[]>>(hm.entrySet());
        //Sort the list using comparator

        Collections.sort(list, new Comparator<Map.Entry<String, byte[]>>() {
            @Override
            public int compare(Map.Entry<String, byte[]> o1, Map.Entry<String, byte[]> o2) {
                // String.compareTo orders by UTF-16 code unit, so case matters, e.g. "b", "a", "B"
                // is the resulting order.
                return (o2.getKey()).compareTo(o1.getKey());//descenting order
            }
        });
        // LinkedHashMap keeps insertion order, so iterating the returned map follows the sorted
        // order even though it is typed as a HashMap.
        HashMap<String,byte[]> temp =new LinkedHashMap<String,byte[]>();
        for(Map.Entry<String,byte[]> aa : list){
            temp.put(aa.getKey(),aa.getValue());
        }
        return temp;
    }

    public static String[] transformMapToStringArray(HashMap<String,byte[]> fileList)
    {

        String[] outputName;
        ArrayList <String> media = new ArrayList<>();
        // Clearing the static list means each call replaces the previous file bytes; both outputs
        // follow fileList's iteration order, so passing the result of sortByKey keeps them sorted.
        inputName.clear();
        media.clear();
        for (Map.Entry<String, byte[]> entry : fileList.entrySet()) {
            String Key=entry.getKey();
            byte[] value=entry.getValue();

            media.add(Key);
            inputName.add(value);
        }

        outputName = new String[media.size()];
        for (int i=0;i<media.size();i++) {
            outputName[i] = media.get(i);
        }

        return outputName;
    }

    public String characteristicToHexString(BluetoothGattCharacteristic characteristic){
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        byte[] bytes = characteristic.getValue();
        if(bytes != null) {
            final int length = bytes.length;
            if (length == 0) {
                return "";
            }
            // Two hex digits per byte plus a dash between bytes, e.g. {0x0A, 0xFF} gives "0A-FF",
            // 5 characters.
            final char[] hexChars = new char[length * 3 - 1];
            for (int j = 0; j < length; j++) {
                // Masking stops sign extension, so v >>> 4 and v & 0x0F both stay within 0..15 for
                // the lookup.
                int v = bytes[j] & 0xFF;
                hexChars[j * 3] = hexArray[v >>> 4];
                hexChars[j * 3 + 1] = hexArray[v & 0x0F];
                if (j != length - 1)
                    hexChars[j * 3 + 2] = '-';
            }
            return new String(hexChars);
        }else{
            return "";
        }
    }

}
