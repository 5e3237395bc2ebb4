/*
 * Offers the same buffer operations as BPDU but over int values: append, insert, indexed read, pop
 * from the front and copy to an array.
 */
package com.priveren.bp.model;

import java.util.ArrayList;

public class IPDU {
    private ArrayList<Integer> data = new ArrayList<Integer>();

    public void Add(int value){
        data.add(value);
    }

    public void AddRange(int[] values){
        for(int value: values){
            data.add(value);
        }
    }

    public void Insert(int index, int value){
        data.add(index, value);
    }

    public void InsertRange(int index, int[] values){
        for(int value: values){
            data.add(index++, value);
        }
    }

    /**
     * Returns 0 for any index while empty; otherwise an out-of-range index throws.
     */
    public int Peek(int index){
        return Count() > 0?data.get(index):0;
    }

    public void Remove(int index){
        data.remove(index);
    }

    public void Clear(){
        data.clear();
    }

    /**
     * Removes and returns the first value, or 0 with no change when empty, so a stored 0 and an
     * empty buffer give the same result.
     */
    public int Minus(){
        int result = 0;
        if (Count() > 0){
            result = Peek(0);
            Remove(0);
        }
        return result;
    }

    public int Count(){
        return data.size();
    }

    public int[] ToArray(){
        int[] bytes = new int[Count()];
        for(int i=0; i<Count(); i++){
            bytes[i] = Peek(i);
        }
        return bytes;
    }
}
