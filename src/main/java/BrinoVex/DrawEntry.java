package BrinoVex;

public class DrawEntry {
   boolean flag;
   int     value;
   int     kind;

   public DrawEntry(int kind, int value, boolean flag) {
      this.kind = kind;
      this.value = value;
      this.flag = flag;
   } // DrawEntry

   /**
    * New instance with equal fields; changing it leaves this one unchanged.
    */
   DrawEntry copy() {
      return new DrawEntry(kind, value, flag);
   }
}

// End of file.
