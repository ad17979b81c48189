package com.elvora.impl;

import com.elvora.uas.ICfgRcuBleParams;

/**
 * This class implements the ICfgRcuBleParams
 */
public class BleParamsImpl implements ICfgRcuBleParams
{
    // ATT mtu exchange/update capabilities of this remote.
    private boolean mAttMtuExchangeAvailable = false;
    // ATT_MTU exchange size.
    private int mAttMtuExchangeSize = DEFAULT_ATT_MTU_SIZE;
 
    private BleParamsImpl (boolean pattMtuExchangeAvailable, int pattMtuExchangeSize)
    {
        setAttMtuExchangeAvailable (pattMtuExchangeAvailable);
        setAttMtuExchangeSize (pattMtuExchangeSize);
    }

    BleParamsImpl (boolean pattMtuExchangeAvailable)
    {
        // The default size is used when only availability is given, as in the field.
        this (pattMtuExchangeAvailable,
                DEFAULT_ATT_MTU_SIZE);
    }

    void setAttMtuExchangeSize (int pattMtuExchangeSize)
    {
        // The size must be positive. Zero or a negative value throws and leaves the previous size
        // in place.
        if (pattMtuExchangeSize <= 0)
        {
            throw new IllegalArgumentException ("CfgRcuBleParams: Invalid attMtuSize");
        }
        mAttMtuExchangeSize = pattMtuExchangeSize;
    }

    void setAttMtuExchangeAvailable (boolean pattMtuExchangeAvailable)
    {
        mAttMtuExchangeAvailable = pattMtuExchangeAvailable;
    }

    @Override
    public boolean isAttMtuExchangeAvailable ()
    {
        return mAttMtuExchangeAvailable;
    }

    @Override
    public int getAttMtuExchangeSize ()
    {
        return mAttMtuExchangeSize;
    }

    /**
     * This method returns a string description of various items in the object 
     * @return a String containing information about the items the object exposes,
     *         for logging and debugging.
     */
    String describe()
	{
		String info = "BleParams ";
		
		info += "exchangeAttMtu: " + isAttMtuExchangeAvailable();
		
		// The size is included only when exchange is available.
		if (isAttMtuExchangeAvailable())
			info += "attMtuSize: " + getAttMtuExchangeSize();
		
		info += "\n";
		
		return info;
	}	
}
