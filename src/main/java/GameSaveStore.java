/*
 * Saves and loads progress in the MIDP record store (RMS). Each method opens a store, reads or
 * writes record 1 through the shared buffer using writeInt and readInt, then closes it.
 * hasSavedGame reports whether the store named GameScreen.gameName holds a record. syncState
 * either writes the whole progress layout there or reads it back into static fields of Hero,
 * MenuScreen, SmsSender and GameScreen2, and saveProgress does the same for one counter in store
 * "p". The layout is positional with no tags, so the write and read sequences must list fields in
 * the same order and sizes. Store exceptions are caught inside each method, so callers get no
 * error signal.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Holds the store handle and the byte buffer that all encoding and decoding goes through.
 */
public class GameSaveStore
{

    /**
     * Opened and closed within each call; it is reused by all three store methods.
     */
    public RecordStore recordStore;
    public RecordStore backupStore;
    public RecordStore tempStore;
    public RecordStore previewStore;
    /**
     * Working area addressed by writeInt and readInt; saves allocate a new one, and loads replace
     * it with the record's own bytes.
     */
    public byte[] buffer;
    public byte[] smallBuffer;


    /**
     * Store used only by saveProgress, separate from the main progress store.
     */
    String storeName="p";
   
    static boolean saveLoaded=false;

    /**
     * Only allocates buffers; no store is opened until a method is called.
     */
    public GameSaveStore()
    {
        this.buffer=new byte[10000];
        this.smallBuffer=new byte[5000];

        this.recordStore=null;
        this.backupStore=null;
        this.tempStore=null;
        this.previewStore=null;
    }
 
    /**
     * Returns true only when the progress store holds at least one record; any store exception
     * also yields false.
     */
    boolean hasSavedGame()
    {
        boolean result=false;
        try
        {
            // The create flag means a first run gets a new empty store and therefore false, rather
            // than an exception.
            this.recordStore=RecordStore.openRecordStore(GameScreen.gameName, true);
            if(this.recordStore.getNumRecords()==0)
            {
                this.recordStore.closeRecordStore();
                result=false;
            }
            else
            {
                this.recordStore.closeRecordStore();
                result=true;
            }
        }catch(RecordStoreFullException e)
        {
            e.printStackTrace();
        }catch(RecordStoreNotFoundException e)
        {
            e.printStackTrace();
        }catch(RecordStoreException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    //Loads the stored count, or writes it when the store is empty or newgame is set
    public void saveProgress(boolean newgame)
    {
        // 5000 bytes is far more than the single 4-byte int this record needs.
        this.buffer=null;
        this.buffer=new byte[5000];
        int storePosition=0;
        try
        {                
            this.recordStore=RecordStore.openRecordStore(this.storeName, true);

            // With newgame set, the current smsSentCount overwrites the stored one instead of
            // being loaded.
            if(this.recordStore.getNumRecords()==0||newgame)
            {
                writeInt(storePosition,MenuScreen.smsSentCount);
                storePosition+=4;
                // In a new store addRecord creates record ID 1, the ID that later setRecord and
                // getRecord calls use.
                if(this.recordStore.getNumRecords()==0)
                {
                    this.recordStore.addRecord(this.buffer, 0, storePosition);
                }   
                else
                {
                    this.recordStore.setRecord(1, this.buffer, 0, storePosition);
                }
            }
            else
            {
                // getRecord returns an array sized to the record, so buffer now holds exactly the
                // saved bytes.
                this.buffer=this.recordStore.getRecord(1);
                
                MenuScreen.smsSentCount=readInt(storePosition);
                storePosition+=4;

            }
            this.recordStore.closeRecordStore();
        }catch(RecordStoreFullException e)
        {
            
        }catch(RecordStoreNotFoundException e)
        {
            
        }catch(RecordStoreException e)
        {
            
        }

        
    }
     
    public void syncState(boolean newgame)//Loads the saved state, or writes it when the store is empty or newgame is set
      {
        // Fresh 10000-byte buffer; the whole layout, including every item in ItemTable.itemList,
        // must fit or writeInt will index past the end.
        this.buffer=new byte[10000];
        int storePosition=0;
        
        try
        {                
            this.recordStore=RecordStore.openRecordStore(GameScreen.gameName, true);

            // Write layout: exp, level, smsSentCount and activated as 4-byte ints (16 bytes),
            // introPhase as 1 byte, then every element of three arrays as a flag byte plus a
            // 4-byte magnitude (5 bytes each), then the equipment and item sections.
            if(this.recordStore.getNumRecords()==0||newgame)
            {

              writeInt(storePosition, Hero.exp);
              storePosition+=4;
              writeInt(storePosition, Hero.level);
              storePosition+=4;
              writeInt(storePosition, MenuScreen.smsSentCount);
              storePosition+=4;
              writeInt(storePosition, SmsSender.activated);
              storePosition+=4;
              // introPhase is copied as a single raw byte with no flag.
              this.buffer[storePosition]=GameScreen2.introPhase;
              storePosition+=1;
              for(int a=0;a<MenuScreen.levelUnlocked.length;a++)
              {
                  // levelUnlocked chooses its flag by > 0, so 0 is written with flag 0;
                  // unlockFlags and unlocked test == 1 instead, so any other value, including 2,
                  // is written negated under flag 0.
                  if(MenuScreen.levelUnlocked[a]>0)//Sign byte: 1 keeps the value, 0 stores it negated
                  {
                      this.buffer[storePosition]=1;
                      storePosition+=1;
                      writeInt(storePosition,MenuScreen.levelUnlocked[a]);
                      storePosition+=4;
                  }
                  else
                  {
                      this.buffer[storePosition]=0;
                      storePosition+=1;
                      writeInt(storePosition,-MenuScreen.levelUnlocked[a]); 
                      storePosition+=4; 
                  }
              }
              
              for(int a=0;a<MenuScreen.unlockFlags.length;a++)
              {
                  // With a 4-element unlockFlags this section takes 20 bytes.
                  if(MenuScreen.unlockFlags[a]==1)//Sign byte: 1 keeps the value, 0 stores it negated
                  {
                      this.buffer[storePosition]=1;
                      storePosition+=1;
                      writeInt(storePosition,MenuScreen.unlockFlags[a]);
                      storePosition+=4;
                  }
                  else
                  {
                      this.buffer[storePosition]=0;
                      storePosition+=1;
                      writeInt(storePosition,-MenuScreen.unlockFlags[a]); 
                      storePosition+=4; 
                  }
              }

             
              for(int a=0;a<GameScreen2.unlocked.length;a++)
              {
                  if(GameScreen2.unlocked[a]==1)//Sign byte: 1 keeps the value, 0 stores it negated
                  {
                      this.buffer[storePosition]=1;
                      storePosition+=1;
                      writeInt(storePosition,GameScreen2.unlocked[a]);
                      storePosition+=4;
                  }
                  else
                  {
                      this.buffer[storePosition]=0;
                      storePosition+=1;
                      writeInt(storePosition,-GameScreen2.unlocked[a]); 
                      storePosition+=4; 
                  }
              }

              // The saved count is refreshed from the live slot list before it is written, so the
              // static field matches what is stored.
              MenuScreen.savedWeaponCount=MenuScreen.weaponSlots.size();

              writeInt(storePosition, MenuScreen.savedWeaponCount);
              storePosition+=4;

              // Only the first slot's kind and index follow the count, each as a flag byte plus an
              // int (10 bytes); a count of 0 writes only the 4-byte count.
              if(MenuScreen.savedWeaponCount>0)
              {
                  if(((ItemRef)MenuScreen.weaponSlots.elementAt(0)).kind>=0)
                  {
                      buffer[storePosition]=1;
                      storePosition+=1;
                      writeInt(storePosition, ((ItemRef)MenuScreen.weaponSlots.elementAt(0)).kind);
                      storePosition+=4;
                  }
                  else
                  {
                      buffer[storePosition]=0;
                      storePosition+=1;
                      writeInt(storePosition, -((ItemRef)MenuScreen.weaponSlots.elementAt(0)).kind);
                      storePosition+=4;
                  }

                  if(((ItemRef)MenuScreen.weaponSlots.elementAt(0)).index>=0)
                  {
                      buffer[storePosition]=1;
                      storePosition+=1;
                      writeInt(storePosition, ((ItemRef)MenuScreen.weaponSlots.elementAt(0)).index);
                      storePosition+=4;
                  }
                  else
                  {
                      buffer[storePosition]=0;
                      storePosition+=1;
                      writeInt(storePosition, -((ItemRef)MenuScreen.weaponSlots.elementAt(0)).index);
                      storePosition+=4;
                  }
              }

              // Armor uses the same count-then-first-slot form as weapons.
              MenuScreen.savedArmorCount=MenuScreen.armorSlots.size();

              writeInt(storePosition, MenuScreen.savedArmorCount);
              storePosition+=4;

              if(MenuScreen.savedArmorCount>0)
              {
                  if(((ItemRef)MenuScreen.armorSlots.elementAt(0)).kind>=0)
                  {
                      buffer[storePosition]=1;
                      storePosition+=1;
                      writeInt(storePosition, ((ItemRef)MenuScreen.armorSlots.elementAt(0)).kind);
                      storePosition+=4;
                  }
                  else
                  {
                      buffer[storePosition]=0;
                      storePosition+=1;
                      writeInt(storePosition, -((ItemRef)MenuScreen.armorSlots.elementAt(0)).kind);
                      storePosition+=4;
                  }

                  if(((ItemRef)MenuScreen.armorSlots.elementAt(0)).index>=0)
                  {
                      buffer[storePosition]=1;
                      storePosition+=1;
                      writeInt(storePosition, ((ItemRef)MenuScreen.armorSlots.elementAt(0)).index);
                      storePosition+=4;
                  }
                  else
                  {
                      buffer[storePosition]=0;
                      storePosition+=1;
                      writeInt(storePosition, -((ItemRef)MenuScreen.armorSlots.elementAt(0)).index);
                      storePosition+=4;
                  }
              }

              // Accessories come from itemSlots in the same form.
              MenuScreen.savedAccessoryCount=MenuScreen.itemSlots.size();

              writeInt(storePosition, MenuScreen.savedAccessoryCount);
              storePosition+=4;

              if(MenuScreen.savedAccessoryCount>0)
              {
                  if(((ItemRef)MenuScreen.itemSlots.elementAt(0)).kind>=0)
                  {
                      buffer[storePosition]=1;
                      storePosition+=1;
                      writeInt(storePosition, ((ItemRef)MenuScreen.itemSlots.elementAt(0)).kind);
                      storePosition+=4;
                  }
                  else
                  {
                      buffer[storePosition]=0;
                      storePosition+=1;
                      writeInt(storePosition, -((ItemRef)MenuScreen.itemSlots.elementAt(0)).kind);
                      storePosition+=4;
                  }

                  if(((ItemRef)MenuScreen.itemSlots.elementAt(0)).index>=0)
                  {
                      buffer[storePosition]=1;
                      storePosition+=1;
                      writeInt(storePosition, ((ItemRef)MenuScreen.itemSlots.elementAt(0)).index);
                      storePosition+=4;
                  }
                  else
                  {
                      buffer[storePosition]=0;
                      storePosition+=1;
                      writeInt(storePosition, -((ItemRef)MenuScreen.itemSlots.elementAt(0)).index);
                      storePosition+=4;
                  }
              }

              // Every entry in ItemTable.itemList is written, 10 bytes each, e.g. 5 items take 4 +
              // 50 bytes.
              MenuScreen.savedItemCount=ItemTable.itemList.size();

              writeInt(storePosition, MenuScreen.savedItemCount);
              storePosition+=4;

              // Each entry writes kind and then index, the order the load loop reads them back
              // into savedItems.
              if(MenuScreen.savedItemCount>0)
              {
                  for(int c=0;c<MenuScreen.savedItemCount;c++)
                  {
                      if(((ItemRef)ItemTable.itemList.elementAt(c)).kind>=0)
                      {
                          buffer[storePosition]=1;
                          storePosition+=1;
                          writeInt(storePosition, ((ItemRef)ItemTable.itemList.elementAt(c)).kind);
                          storePosition+=4;
                      }
                      else
                      {
                          buffer[storePosition]=0;
                          storePosition+=1;
                          writeInt(storePosition, -((ItemRef)ItemTable.itemList.elementAt(c)).kind);
                          storePosition+=4;
                      }

                     if(((ItemRef)ItemTable.itemList.elementAt(c)).index>=0)
                      {
                          buffer[storePosition]=1;
                          storePosition+=1;
                          writeInt(storePosition, ((ItemRef)ItemTable.itemList.elementAt(c)).index);
                          storePosition+=4;
                      }
                      else
                      {
                          buffer[storePosition]=0;
                          storePosition+=1;
                          writeInt(storePosition, -((ItemRef)ItemTable.itemList.elementAt(c)).index);
                          storePosition+=4;
                      }
                  }
              }

              // The first save creates record 1; later saves overwrite it.
              if(this.recordStore.getNumRecords()==0)
              {
                  this.recordStore.addRecord(this.buffer, 0, storePosition);
              }   
              else
              {
                 // Only storePosition bytes are stored, so the record's length always equals the
                 // layout just written.
                 this.recordStore.setRecord(1, this.buffer, 0, storePosition);
              }
            }
            else
            {
                // Load branch: it reads fields in exactly the order the write branch produced
                // them.
                this.buffer=this.recordStore.getRecord(1);

                Hero.exp=readInt(storePosition);
                storePosition+=4;

                Hero.level=readInt(storePosition);
                storePosition+=4;

                MenuScreen.smsSentCount=readInt(storePosition);
                storePosition+=4;

                SmsSender.activated=readInt(storePosition);
                storePosition+=4;

                // Raw byte read, matching the unflagged write.
                GameScreen2.introPhase=this.buffer[storePosition];
                storePosition+=1;

                // The flag test is > 0 here, matching how levelUnlocked was written; the following
                // arrays test == 1.
                for(int a=0;a<MenuScreen.levelUnlocked.length;a++)
                {
                    if(this.buffer[storePosition]>0)
                    {
                        storePosition+=1;
                        MenuScreen.levelUnlocked[a]=readInt(storePosition);
                        storePosition+=4;
                    }
                    else
                    {
                        storePosition+=1;
                        MenuScreen.levelUnlocked[a]=-readInt(storePosition);
                        storePosition+=4;
                    }
                }
                
                // Array lengths are taken from the current static arrays, so they must match the
                // lengths used when the record was written.
                for(int a=0;a<MenuScreen.unlockFlags.length;a++)
                {
                    if(this.buffer[storePosition]==1)
                    {
                        storePosition+=1;
                        MenuScreen.unlockFlags[a]=readInt(storePosition);
                        storePosition+=4;
                    }
                    else
                    {
                        storePosition+=1;
                        MenuScreen.unlockFlags[a]=-readInt(storePosition);
                        storePosition+=4;
                    }
                }

                for(int a=0;a<GameScreen2.unlocked.length;a++)
                {
                    if(this.buffer[storePosition]==1)
                    {
                        storePosition+=1;
                        GameScreen2.unlocked[a]=readInt(storePosition);
                        storePosition+=4;
                    }
                    else
                    {
                        storePosition+=1;
                        GameScreen2.unlocked[a]=-readInt(storePosition);
                        storePosition+=4;
                    }
                }

                // The count drives the loop; each pass stores a kind and an index into
                // weaponItem[0] and [1], so the last pair read is what remains, and a count of 0
                // leaves weaponItem unchanged.
                MenuScreen.savedWeaponCount=readInt(storePosition);
                storePosition+=4;

                // Each pass consumes 10 bytes: flag, int, flag, int.
                for(int a=0;a<MenuScreen.savedWeaponCount;a++)
                {
                    if(this.buffer[storePosition]==1)
                    {
                        storePosition+=1;
                        MenuScreen.weaponItem[0]=readInt(storePosition);
                        storePosition+=4;
                    }
                    else
                    {
                        storePosition+=1;
                        MenuScreen.weaponItem[0]=-readInt(storePosition);
                        storePosition+=4;
                    }

                    if(this.buffer[storePosition]==1)
                    {
                        storePosition+=1;
                        MenuScreen.weaponItem[1]=readInt(storePosition);
                        storePosition+=4;
                    }
                    else
                    {
                        storePosition+=1;
                        MenuScreen.weaponItem[1]=-readInt(storePosition);
                        storePosition+=4;
                    }
                }

                
                // Armor follows weapons and is read the same way, into armorItem.
                MenuScreen.savedArmorCount=readInt(storePosition);
                storePosition+=4;

                for(int a=0;a<MenuScreen.savedArmorCount;a++)
                {
                    if(this.buffer[storePosition]==1)
                    {
                        storePosition+=1;
                        MenuScreen.armorItem[0]=readInt(storePosition);
                        storePosition+=4;
                    }
                    else
                    {
                        storePosition+=1;
                        MenuScreen.armorItem[0]=-readInt(storePosition);
                        storePosition+=4;
                    }
                    if(this.buffer[storePosition]==1)
                    {
                        storePosition+=1;
                        MenuScreen.armorItem[1]=readInt(storePosition);
                        storePosition+=4;
                    }
                    else
                    {
                        storePosition+=1;
                        MenuScreen.armorItem[1]=-readInt(storePosition);
                        storePosition+=4;
                    }
                }

                
                // Accessories are read into accessoryItem with the same pattern.
                MenuScreen.savedAccessoryCount=readInt(storePosition);
                storePosition+=4;

                for(int a=0;a<MenuScreen.savedAccessoryCount;a++)
                {
                    if(this.buffer[storePosition]==1)
                    {
                        storePosition+=1;
                        MenuScreen.accessoryItem[0]=readInt(storePosition);
                        storePosition+=4;
                    }
                    else
                    {
                        storePosition+=1;
                        MenuScreen.accessoryItem[0]=-readInt(storePosition);
                        storePosition+=4;
                    }
                    if(this.buffer[storePosition]==1)
                    {
                        storePosition+=1;
                        MenuScreen.accessoryItem[1]=readInt(storePosition);
                        storePosition+=4;
                    }
                    else
                    {
                        storePosition+=1;
                        MenuScreen.accessoryItem[1]=-readInt(storePosition);
                        storePosition+=4;
                    }

                }



                // This count sizes savedItems below.
                MenuScreen.savedItemCount=readInt(storePosition);
                storePosition+=4;

                // savedItems is reallocated to count rows, with [c][0] the kind and [c][1] the
                // index in list order; a count of 0 gives an empty array.
                MenuScreen.savedItems=null;
                MenuScreen.savedItems=new int[MenuScreen.savedItemCount][2];

                for(int c=0;c<MenuScreen.savedItemCount;c++)
                {
                    if(this.buffer[storePosition]==1)
                    {
                        storePosition+=1;
                        MenuScreen.savedItems[c][0]=readInt(storePosition);
                        storePosition+=4;
                    }
                    else
                    {
                        storePosition+=1;
                        MenuScreen.savedItems[c][0]=-readInt(storePosition);
                        storePosition+=4;
                    }

                    if(this.buffer[storePosition]==1)
                    {
                        storePosition+=1;
                        MenuScreen.savedItems[c][1]=readInt(storePosition);
                        storePosition+=4;
                    }
                    else
                    {
                        storePosition+=1;
                        MenuScreen.savedItems[c][1]=-readInt(storePosition);
                        storePosition+=4;
                    }
                }
            }
            // Reached on both branches once the save or load succeeds.
            this.recordStore.closeRecordStore();
        }catch(RecordStoreFullException e)
        {

        }catch(RecordStoreNotFoundException e)
        {

        }catch(RecordStoreException e)
        {

        }
      }

    /**
     * Little-endian: the byte at offset is the lowest. Example: bytes 2C 01 00 00 give 300;
     * because the top byte is masked, the result lies between 0 and 268435455.
     */
    int readInt(int offset)
    {
        int result=0;
        result|=(this.buffer[offset+3]&15); //Only the low 4 bits of the top byte are kept
        result<<=8;
        result|=(this.buffer[offset+2]&255);
        result<<=8;
        result|=(this.buffer[offset+1]&255);
        result<<=8;
        result|=(this.buffer[offset]&255);
        return result;
    }

    /**
     * Writes n little-endian into offset through offset+3, e.g. 300 becomes 2C 01 00 00; the
     * caller advances its position by 4, and the buffer must be long enough for all four bytes.
     */
    private void writeInt(int offset, int n)
    {
        int i = offset;
        while(i<offset+4)
        {
            this.buffer[i]=((byte)((n>>(8*(i-offset)))&255));
            i++;
        }
    }
}
