/*
 * Keeps strings as modified-UTF-8 entries appended to a growable byte buffer, and hands out short
 * indexes that map to each entry's byte offset. addString writes a string and returns its offset,
 * and addOffset registers that offset under the next index. get decodes through TextCodec, using
 * data when it is set and the buffer otherwise. Unused index slots hold -1.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class StringPool {
   /**
    * Sized capacity >> 4, so the default 16 gives one slot; it grows 64 slots at a time.
    */
   int[] offsets;
   public short count;
   int current = -1;
   private int capacity = 16;
   byte[] data;
   ByteArrayBuffer buffer;
   DataOutputStream out;

   // Looks up the stored offset for the index and reads the string from the fixed data or the write buffer.
   public final String get(int index) {
      String result = null;
      // An index out of range or a slot still at -1 returns null.
      if(index >= 0 && this.offsets != null && index <= this.offsets.length - 1) {
         int offset;
         if((offset = this.offsets[index]) >= 0) {
            String text = null;
            if(this.data != null) {
               text = TextCodec.decode(this.data, offset);
            } else if(this.buffer != null) {
               text = TextCodec.decode(this.buffer.getBuffer(), offset);
            }

            result = text;
         }

         return result;
      } else {
         return null;
      }
   }

   /**
    * Replaces the buffer and the stream, dropping strings written earlier while the offsets stay
    * as they are.
    */
   public final void initStreams() {
      this.buffer = new ByteArrayBuffer(this.capacity);
      this.out = new DataOutputStream(this.buffer);
   }

   public StringPool(int capacity) {
      this.capacity = capacity;
      this.offsets = new int[this.capacity >> 4];
      ArrayUtil.fill(this.offsets, -1);
      this.initStreams();
   }

   public StringPool() {
      this(16);
   }

   /**
    * Grows when count reaches length - 1, so one slot always stays spare. With a single slot, the
    * first call grows the array to 65 and then stores at index 0, which it returns.
    */
   final synchronized short addOffset(int offset) {
      if(this.count >= this.offsets.length - 1) {
         this.offsets = ArrayUtil.resize(this.offsets, this.offsets.length + 64, -1);
      }

      this.offsets[this.count] = offset;
      this.count = (short)(this.count + 1);
      return (short)(this.count - 1);
   }

   // Returns the buffer position the string was written at, or -1 if writing failed.
   final int addString(String text) {
      int position = this.buffer.size();

      try {
         this.out.writeUTF(text);
      } catch (IOException ex) {
         position = -1;
      }

      return position;
   }
}
