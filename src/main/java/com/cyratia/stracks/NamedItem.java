package com.cyratia.stracks;

/**
 * A list entry shown by its name; list adapters show toString().
 */
class NamedItem
{
   public final String name;

   NamedItem(String name)
   {
      this.name = name;
   }

   @Override
   public String toString()
   {
      return name;
   }
}
