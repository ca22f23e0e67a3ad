/*
 * Builds DER sequences and sets from an element vector and hands back one shared instance whenever
 * the vector is empty.
 */
package app.support;

final class DerFactory {
   // Shared instances returned for empty input
   static final DerSequence emptySequence = new DerSequence();
   static final DerSet emptySet = new DerSet();

   /**
    * Reads the vector's elements field directly, so a null vector throws a NullPointerException.
    */
   static DerSequence createSequence(Asn1Vector list) {
      // Empty input returns the shared emptySequence, so every empty result is the same object.
      return list.elements.size() <= 0?emptySequence:new DerSequence(list);
   }

   static DerSet createSet(Asn1Vector list, boolean doSort) {
      // Empty input returns the shared emptySet and doSort is ignored.
      return list.elements.size() <= 0?emptySet:new DerSet(list, doSort);
   }
}
