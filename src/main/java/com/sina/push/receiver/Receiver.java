/*
 * Base for event sources: subclasses start and stop receiving and report to a single listener,
 * which each new registration replaces.
 */
package com.sina.push.receiver;

public abstract class Receiver {

    protected ReceiverListener mListener=null;

    public abstract void startReceive();

    public abstract void stopReceive();

    public void registerListener(ReceiverListener listener){
        mListener=listener;
    }

    public void unregisterListener(){
        mListener=null;
    }
    
}
