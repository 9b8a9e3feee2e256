package BrinoVex;

public class Snapshot {
   boolean flag;
   int     value;
   int     kind;

   public Snapshot(int kind, int value, boolean flag) {
      this.kind = kind;
      this.value = value;
      this.flag = flag;
   } // Snapshot

   /**
    * New instance with equal fields; changing it leaves this one unchanged.
    */
   Snapshot copy() {
      return new Snapshot(kind, value, flag);
   }
}

// End of file.
