/*
 * ColorCorrection holds seven double adjustments (exposition, brightness, contrast, saturation and
 * three colour-balance axes), each starting at 0 and set through plain getters and setters. equals
 * compares every field, while the static toString writes the values as comma-separated "key:value"
 * pairs in a fixed order and parseString reads that text back into a new object. Writing with
 * toString and then parsing restores every field, since parseString keys on the same constants.
 */
package com.allerel.utils.imaging;

//#........................................Color Correción imagen
//#...........................................................................................
public class ColorCorrection
{
   //#..... Parametros de la clase
   //Estos valores se usan para gravar los parametros en disco por eso los pongo cortos
   public static final String EXPOSITION_KEY = "M";
   /**
    * Each key is one letter, and parseString matches on that letter plus ':', so every key must
    * stay distinct; two keys sharing a letter would make both setters take the same token.
    */
   public static final String BRIGHTNESS_KEY = "L";
   public static final String CONTRAST_KEY = "C";
   public static final String SATURATION_KEY = "S";
   public static final String RED_KEY = "R";
   public static final String GREEN_KEY = "G";
   public static final String BLUE_KEY = "B";

   //#..... Variables miembro
   private double m_exposition = 0;
   /**
    * All values start at 0, so any key missing from a parsed string leaves its field at 0.
    */
   private double m_saturation = 0;
   private double m_brightness = 0;
   private double m_contrast = 0;
   private double m_cyan_red = 0;
   private double m_magent_green = 0;
   private double m_yellow_blue = 0;

   //#..... get exposition
   public double getExposition()
   {
      return m_exposition;
   }

   //#..... set exposition
   public void setExposition(double amount)
   {
      m_exposition = amount;
   }

   //#..... get Saturation
   public double getSaturation()
   {
      return m_saturation;
   }

   //#..... set Saturation
   public void setSaturation(double amount)
   {
      m_saturation = amount;
   }

   //#..... get Brightness
   public double getBrightness()
   {
      return m_brightness;
   }

   //#..... set setBrightness
   public void setBrightness(double amount)
   {
      m_brightness = amount;
   }

   //#..... get getContrast
   public double getContrast()
   {
      return m_contrast;
   }

   //#..... set setContrast
   public void setContrast(double amount)
   {
      m_contrast = amount;
   }

   //#..... get getCyanRed
   public double getCyanRed()
   {
      return m_cyan_red;
   }

   //#..... set setCyanRed
   public void setCyanRed(double amount)
   {
      m_cyan_red=amount;
   }

   //#..... get getMagentGreen
   public double getMagentGreen()
   {
      return m_magent_green;
   }

   //#..... set setMagentGreen
   public void setMagentGreen(double amount)
   {
      m_magent_green = amount;
   }

   //#..... get getYellowBlue
   public double getYellowBlue()
   {
      return m_yellow_blue;
   }

   //#..... set setYellowBlue
   public void setYellowBlue(double amount)
   {
      m_yellow_blue = amount;
   }

   //#...........................................equals
   @Override
   public boolean equals(Object object)
   {
      //#..... Validar instancia
      if (object instanceof ColorCorrection == false)
         return false;

      // Each field is compared with exact double equality, so values that differ only by rounding
      // make the objects unequal.
      ColorCorrection c = (ColorCorrection) object;

      //#..... exposition
      if(c.getExposition() != m_exposition)
            return false;

      //#..... brightness
      if(c.getBrightness() != m_brightness)
            return false;

      //#..... contraste
      if(c.getContrast() != m_contrast)
            return false;

      if(c.getSaturation() != m_saturation)
            return false;

      if(c.getCyanRed() != m_cyan_red)
            return false;

      if(c.getMagentGreen() != m_magent_green)
            return false;

      if(c.getYellowBlue() != m_yellow_blue)
            return false;

      //#..... Return
      return true;

   }//Fin de equals

   //#..............................................toString - Para grabar valores en disco
   public static String toString(ColorCorrection a)
   {
      //#..... local vars
      String strColorCorrection = "";

      // Example: exposition 1.5 with all other fields 0 gives
      // "M:1.5,L:0.0,C:0.0,S:0.0,R:0.0,G:0.0,B:0.0"; concatenating a double prints 0 as "0.0", and
      // parseString reads that form back.
      strColorCorrection += EXPOSITION_KEY + ":" + a.getExposition() + ",";
      strColorCorrection += BRIGHTNESS_KEY + ":" + a.getBrightness() + ",";
      strColorCorrection += CONTRAST_KEY + ":" + a.getContrast() + ",";
      strColorCorrection += SATURATION_KEY + ":" + a.getSaturation() + ",";
      strColorCorrection += RED_KEY + ":" + a.getCyanRed() + ",";
      strColorCorrection += GREEN_KEY + ":" + a.getMagentGreen() + ",";
      strColorCorrection += BLUE_KEY + ":" + a.getYellowBlue();

      return strColorCorrection;
   }

   //#.................................parseString - crear ColorCorrection a partir del string
   public static ColorCorrection parseString(String strColorCorrection)
   {
       //#..... Validar string
      if (strColorCorrection == null)
      {
         // A null string is rejected with the same exception type used for bad values, so callers
         // only need to catch NumberFormatException.
         throw new NumberFormatException("Null ColorCorrection String");
      }

      //#..... local var
      ColorCorrection colorCorrection = new ColorCorrection();

      try
      {
         //#..... Branch by ,
         String[] values = strColorCorrection.split(",");

         //#..... Recorer todos los valores de color
         for(String s : values)
         {
            if(s.startsWith(EXPOSITION_KEY + ":"))
               colorCorrection.setExposition(Double.parseDouble(s.substring(s.indexOf(":") + 1)));
            if(s.startsWith(SATURATION_KEY + ":"))
               colorCorrection.setSaturation(Double.parseDouble(s.substring(s.indexOf(":") + 1)));
            if(s.startsWith(BRIGHTNESS_KEY + ":"))
               colorCorrection.setBrightness(Double.parseDouble(s.substring(s.indexOf(":") + 1)));
            if(s.startsWith(CONTRAST_KEY + ":"))
               colorCorrection.setContrast(Double.parseDouble(s.substring(s.indexOf(":") + 1)));
            if(s.startsWith(RED_KEY + ":"))
               colorCorrection.setCyanRed(Double.parseDouble(s.substring(s.indexOf(":") + 1)));
            if(s.startsWith(GREEN_KEY + ":"))
               colorCorrection.setMagentGreen(Double.parseDouble(s.substring(s.indexOf(":") + 1)));
            if(s.startsWith(BLUE_KEY + ":"))
               colorCorrection.setYellowBlue(Double.parseDouble(s.substring(s.indexOf(":") + 1)));
         }

      } catch(Exception ex)
      {
         // The cause is printed but not attached, so the rethrown exception carries only the
         // generic message.
         ex.printStackTrace();
         throw new NumberFormatException("No Valid ColorCorrection Values");
      }

      // Each call returns a new object; fields absent from the string keep their default of 0.
      return colorCorrection;
   }//Fin de parseString

}//Fin de la clase ColorCorrection
