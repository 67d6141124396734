/*
 * Splits a byte array into consecutive copies no longer than a given size, for example when
 * packets have to be sent in pieces.
 */
package se.brabevan.ex.plugin.bluetooth.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PacketChunker {

    /**
     * Expects a positive chunkSize. For a length of 10 and a chunk size of 4 the loop yields [0,4)
     * and [4,8), and the tail check adds [8,10). An empty input gives an empty list.
     */
    public static List<byte[]> chunkify(byte[] byteArr, int chunkSize){
        int startIndex = 0;
        int endIndex = chunkSize;
        List<byte[]> result = new ArrayList<>();
        while(endIndex < byteArr.length){
            result.add(Arrays.copyOfRange(byteArr, startIndex, endIndex));
            startIndex += chunkSize;
            endIndex += chunkSize;
        }
        // Adds the final partial or exactly sized chunk that the strict less-than loop leaves out.
        if(startIndex < byteArr.length){
            result.add(Arrays.copyOfRange(byteArr, startIndex, byteArr.length));
        }
        return result;
    }
}
