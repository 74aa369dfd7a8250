/*
 * A named list item that also carries a numeric index and the config it belongs to.
 */
package com.cyratia.stracks;

final class ConfigEntry extends NamedItem
{
   final sTracksConfig config;
   public final int index;

   public ConfigEntry(sTracksConfig config, String text, int index)
   {
      super(text);
      this.index = index;
      this.config = config;
   }
}
