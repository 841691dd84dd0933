package unnamed;

/**
 * Holds one name and its value, both public.
 */
final class NameValue {
   public String name;
   public String value;

   public NameValue(String name, String value) {
      this.name = name;
      this.value = value;
   }
}
