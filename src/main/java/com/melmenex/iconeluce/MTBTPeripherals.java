/*
 * Keeps an in-memory list of peripherals and stores the paired ones in a private app file as
 * newline-separated text: one version line, then 11 lines per device. load() clears the list and
 * rebuilds it from that file; if the file is missing, it adds the demo entries and writes them out
 * through savePaired(). comStateCopy() and isComStateChanged() work as a pair: the first copies
 * each comState into lastComState and marks every entry offline, and a later call to the second
 * reports changes and drops entries that are offline and not paired. selectedPeripheral is an
 * index into the same list, and curPeripheral() reads it.
 */
package com.melmenex.iconeluce;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

public class MTBTPeripherals
{

    public static final int ADD_ALL_DEMO_DEVICE = 0;
/**
 * Public, so callers may change the list directly; the index-based methods below check only the
 * upper bound.
 */
public ArrayList<MTBTPeripheral>   peripherals = new ArrayList<MTBTPeripheral>(0);
	
	/**
	 * Not checked when assigned; curPeripheral() does the range check on every read.
	 */
	public int					selectedPeripheral;
	private Context             context;
	/**
	 * Name of the file in app-private storage; load() and savePaired() both use it, so the two
	 * must agree on its format.
	 */
	private static final String   FILENAME = "BlueDimmerDB";
    private static final int      READ_BLOCK_SIZE = 1024;

    
    public MTBTPeripherals(Context aContext)
    {
    	context = aContext;
    }
    
    /**
     * Repeated calls do not duplicate entries because the list is cleared first; entries parsed
     * before an exception stay in the list.
     */
    public void                 load()
    {
    	peripherals.clear();
        System.gc();
        
        String dbStr = "";

        try {
            File file = context.getFileStreamPath(FILENAME);

            if (file == null) {
                Log.d("MT", "File path error !");
            } else {
                if (file.exists()) {
                    FileInputStream fileIn = context.openFileInput(FILENAME);
                    InputStreamReader InputRead = new InputStreamReader(fileIn);

                    char[] inputBuffer = new char[READ_BLOCK_SIZE];
                    int charRead;
                    // read() returns -1 at end of stream, so the loop stops there; a short read
                    // just appends fewer characters.
                    while ((charRead = InputRead.read(inputBuffer)) > 0) {
                        // charRead to String
                        dbStr += String.copyValueOf(inputBuffer, 0,
                                charRead);
                    }
                    InputRead.close();

                    // Decode dbStr
                    String[] dbData = dbStr.split("\n");
                    // start from 1 to skip the version line
                    for (int i = 1; i < dbData.length; i += 11) {
                        MTBTPeripheral per = new MTBTPeripheral();

                        per.address = dbData[i + 0];
                        per.alias = dbData[i + 1];
                        // A non-numeric line throws NumberFormatException; the catch below handles
                        // it.
                        per.serialNum = Integer.parseInt(dbData[i + 2]);
                        // savePaired() writes the link state as text, and only this exact text
                        // restores PAIRED. Any other value loads as NOTPAIRED.
                        if (dbData[i + 3].equals("MTBT_LINKSTATE_PAIRED")) {
                            per.linkState = MTBTPeripheral.MTBTLinkStateTypes.MTBT_LINKSTATE_PAIRED;
                        } else {
                            per.linkState = MTBTPeripheral.MTBTLinkStateTypes.MTBT_LINKSTATE_NOTPAIRED;
                        }
                        per.modelType = Integer.parseInt(dbData[i + 4]);
                        per.outChannels = Integer.parseInt(dbData[i + 5]);
                        per.hwVersion = Integer.parseInt(dbData[i + 6]);
                        per.UIDL = Integer.parseInt(dbData[i + 7]);
                        per.UIDH = Integer.parseInt(dbData[i + 8]);
                        per.dimmingCurve = Integer.parseInt(dbData[i + 9]);
                        per.footprint = Integer.parseInt(dbData[i + 10]);
                        peripherals.add(per);
                    }
                    Log.d("MT", "File read success !");
                } else {
                    Log.d("MT", "File BlueDimmerDB not exist !");
                    // 0xff sets every mask bit, so every demo that addDemoDevices tests for is
                    // added.
                    addDemoDevices(0xff);
                    // Writes the demos at once, so the next load() finds the file instead of
                    // taking this branch again.
                    savePaired();
                }
            }
        } catch (Exception e) {
            Log.d("MT", "File read error !");
            e.printStackTrace();
        }
    }
    
    /**
     * Writes only PAIRED entries, in list order, and replaces the whole file. The field order here
     * must match the i+0..i+10 offsets in load().
     */
    public void savePaired()
    {
    	// load() skips this first line without checking its value.
    	String strDB = "V1.00\n";
    	
    	for (MTBTPeripheral per: peripherals)
    	{
            if (per.linkState == MTBTPeripheral.MTBTLinkStateTypes.MTBT_LINKSTATE_PAIRED) {
                strDB += per.address + "\n";
                strDB += per.alias + "\n";
                strDB += per.serialNum + "\n";
                // load() compares this text with "MTBT_LINKSTATE_PAIRED", so the link state's
                // string form must stay that name.
                strDB += per.linkState + "\n";
                strDB += per.modelType + "\n";
                strDB += per.outChannels + "\n";
                strDB += per.hwVersion + "\n";
                strDB += per.UIDL + "\n";
                strDB += per.UIDH + "\n";
                strDB += per.dimmingCurve + "\n";
                strDB += per.footprint + "\n";
            }
    	}
        FileOutputStream fileout = null;
        try {
            fileout = context.openFileOutput(FILENAME,
                    Context.MODE_PRIVATE);
            OutputStreamWriter outputWriter = new OutputStreamWriter(fileout);
            outputWriter.write(strDB);
            outputWriter.close();
            Log.d("MT", "File write success !");
        } catch (Exception e) {
            Log.d("MT", "File write error !");
            e.printStackTrace();

        } finally {
            // Closes the file when writing failed; after a successful close this does nothing.
            try {
                if (fileout != null) fileout.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Each mask bit selects one demo; only 0x10, the Icone CAVEAU demo, is tested. Entries are
     * appended with no check for an existing copy, so the caller must clear bits for demos already
     * present.
     */
    public void        addDemoDevices(int demoToAddMask)
    {
    	MTBTPeripheral per;
    	
        if ((demoToAddMask & 0x10) != 0) {
            per = new MTBTPeripheral();
            per.alias = "Demo - CAVEAU";
            per.linkState = MTBTPeripheral.MTBTLinkStateTypes.MTBT_LINKSTATE_PAIRED;
            per.outChannels = 3;
            per.modelType = MTBTPeripheral.MODEL_TYPE_ICONE;
            per.footprint = MTBTPeripheral.CAVEAU_FOOTPRINT;
            peripherals.add(per);
        }
    }

    /**
     * Entries with an empty address count as demos. Finding the Icone, CAVEAU footprint demo clears
     * bit 0x10 (0xff & 0xef = 0xef), so that demo is not added a second time.
     */
    public void        restoreDemoDevices()
    {
        // Starts with every bit set; each matching demo found in the list clears its bit.
        int demoToAdd = 0xff;

        for (MTBTPeripheral p : peripherals) {
            if (p.address.length() < 1) {
                switch (p.modelType) {
                case MTBTPeripheral.MODEL_TYPE_ICONE:
                    switch (p.footprint) {
                    case MTBTPeripheral.CAVEAU_FOOTPRINT:
                        demoToAdd &= 0xef;
                        break;
                    }
                    break;
                }
            }
        }

        // Adds only the demos whose bits are still set, then saves so they persist.
        addDemoDevices(demoToAdd);

        savePaired();
    }    
    public int 			count() { return peripherals.size(); }

	/**
	 * Appends a new entry with no check for an existing entry with the same address.
	 */
	public void 		addPeripheralWith(BluetoothDevice nPeripheral, int nRSSI, MTBTPeripheral.MTBTComStateTypes nComState)
	{
    	peripherals.add(new MTBTPeripheral(nPeripheral, nRSSI, nComState));
	}

	/**
	 * An index at or past the end is ignored; a negative index still reaches ArrayList and throws.
	 */
	public void	        replacePeripheralAtIndex(int index,MTBTPeripheral nPeripheral)
    {
        if (index<peripherals.size())
        {
            peripherals.set(index, nPeripheral);
        }
    }
    
    public void			removePeripheralAtIndex(int index)
	{
		if (index<peripherals.size())
    	{
			peripherals.remove(index);
    	}
	}

    /**
     * Returns null for an index at or past the end.
     */
    public MTBTPeripheral        peripheralAtIndex(int index)
    {
        MTBTPeripheral peripheral = null;
        if (index<peripherals.size())
        {
            peripheral = peripherals.get(index);
        }
        
        return peripheral;
    }

    /**
     * Returns null when the list is empty or the selection is out of range. It also returns null
     * for an entry that has an address but no attached BluetoothDevice. Entries with an empty
     * address, the demos, are returned without a device.
     */
    public MTBTPeripheral        curPeripheral()
    {
    	MTBTPeripheral peripheral = null;
        if (peripherals.size() > 0)
        {
            if ((selectedPeripheral >= 0) && (selectedPeripheral < peripherals.size()))
            {
            	peripheral = peripherals.get(selectedPeripheral);
            	
            	if (peripheral != null)
                {
                    if ((peripheral.peripheral == null) && (peripheral.address.length() > 0))
                    {
                    	peripheral = null;
                    }
                }
            }
        }
        
        return peripheral;
    }

    /**
     * Linear search by exact string match; the first match wins, and null means no match.
     */
    public MTBTPeripheral        peripheralWithAddress(String adr)
    {
    	MTBTPeripheral peripheral;

        Iterator<MTBTPeripheral> iterator = peripherals.iterator();
        while (iterator.hasNext())
        {
        	peripheral = iterator.next();
            if (peripheral.address.equals(adr))
            {
                return peripheral;
            }
        }

        return null;
    }
    
    /**
     * Must run before the new states are set, so that isComStateChanged() can compare the old
     * states with the new ones.
     */
    public void comStateCopy()
    {
		MTBTPeripheral per;
    	
    	Iterator<MTBTPeripheral> iterator = peripherals.iterator();
        while (iterator.hasNext())
        {
        	per = iterator.next();
        	per.lastComState = per.comState;
        	per.comState = MTBTPeripheral.MTBTComStateTypes.MTBT_COMSTATE_OFFLINE;
        }
    }
    
    /**
     * Uses an index loop instead of an iterator because it removes entries while scanning.
     */
    public Boolean 	isComStateChanged()
    {
    	MTBTPeripheral per;
    	Boolean r = false;
    	
    	int		i = 0;
        while (i < peripherals.size())
        {
        	per = peripherals.get(i);
        	
        	if (per.lastComState != per.comState)
        	{
        		r = true;
        	}

            Log.d("MT", "i,com,link:" + i + " " + per.comState + " " + per.linkState);
            
        	// Paired entries stay listed even when offline; only unpaired offline entries are
        	// dropped.
        	if ((per.comState == MTBTPeripheral.MTBTComStateTypes.MTBT_COMSTATE_OFFLINE) && (per.linkState == MTBTPeripheral.MTBTLinkStateTypes.MTBT_LINKSTATE_NOTPAIRED))
        	{
                // i is not advanced, because the next entry shifts into slot i. For example, in
                // [A, B], removing A at 0 leaves B at 0, and B is checked on the next pass.
                peripherals.remove(i);
        		r = true;
        	}
        	else
        	{
        		i++;
        	}
        }
        
        return r;
    }
}
