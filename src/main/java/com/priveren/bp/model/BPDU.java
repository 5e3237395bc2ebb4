/*
 * Holds a growable byte list used as a frame buffer: bytes are appended or inserted, read by
 * index, popped from the front with Minus, and copied out with ToArray or as hex text with
 * ToString.
 */
package com.priveren.bp.model;

import java.util.ArrayList;

public class BPDU {
    private ArrayList<Byte> data = new ArrayList<Byte>();

    public void Add(byte value){
        data.add(value);
    }

    public void AddRange(byte[] values){
        for(byte value: values){
            data.add(value);
        }
    }

    public void Insert(int index, byte value){
        data.add(index, value);
    }

    public void InsertRange(int index, byte[] values){
        for(byte value: values){
            data.add(index++, value);
        }
    }

    /**
     * On an empty buffer this returns 0 for any index; otherwise an out-of-range index throws from
     * the list.
     */
    public byte Peek(int index){
        return Count() > 0?data.get(index):0;
    }

    public void Remove(int index){
        data.remove(index);
    }

    public void Clear(){
        data.clear();
    }

    /**
     * Pops the first byte, returning 0 with no change when the buffer is empty, so a real 0x00 and
     * an empty buffer look alike.
     */
    public byte Minus(){
        byte result = 0;
        if (Count() > 0){
            result = Peek(0);
            Remove(0);
        }
        return result;
    }

    public int Count(){
        return data.size();
    }

    public byte[] ToArray(){
        byte[] bytes = new byte[Count()];
        for(int i=0; i<Count(); i++){
            bytes[i] = Peek(i);
        }
        return bytes;
    }


    /**
     * Prints each byte as unsigned upper-case hex, e.g. 10 and -1 give "{ 0x0A 0xFF }"; an empty
     * buffer gives an empty string instead of braces.
     */
    public String ToString(){
        String output = "{ ";
        if (Count() > 0) {
            byte[] bytes = this.ToArray();
            for (byte b : bytes) {
                output += "0x" + String.format("%02x",b & 0xFF).toUpperCase() + " ";
            }
            output += "}";
        }else{
            output = "";
        }
        return output;
    }


}
