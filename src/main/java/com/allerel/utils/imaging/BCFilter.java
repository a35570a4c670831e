package com.allerel.utils.imaging;

import java.awt.image.RGBImageFilter;

//######################Brightness and contrast Filter class################
//################
class BCFilter extends RGBImageFilter
{
   //Tablas de propiedades correctas RGB
   protected int[] rTable;
   protected int[] gTable;
   protected int[] bTable;

   //Valores de propiedades
   private double brightness = 1.0;
   private double contrast = 1.0;

   //###...............................Construir filtro
   public BCFilter(double br,double ct)throws RGBException
   {
      //#..... Validar brillo
      if(br < 0 || br > 2)
         throw new RGBException("RGBException: Brightness factor not valid (" + br + ")");

      //#..... Validar contraste
      if(ct < 0 || ct > 2)
         throw new RGBException("RGBException: Constract factor not valid (" + ct + ")");

      // Both factors must lie in 0..2; 1.0 for both is the neutral setting of transferFunction.
      brightness = br;
      contrast = ct;

      //#..... El filtro puede filtrar IndexColorModel por medio de presetColormap()
      canFilterIndexColorModel = true;

      // Use the same table for red, green, blue channels
      bTable = gTable = rTable = makeTable();
   }//Fin de constructor


   //#............................Filtrar RGB
   @Override
   public int filterRGB(int x, int y, int rgb)
   {
      // Alpha is kept as it is; each 8-bit colour channel is mapped through its table.
      return (rgb & 0xff000000) | (rTable[(rgb>>16)&0xff]<<16) | (gTable[(rgb>>8)&0xff]<<8) | bTable[rgb&0xff];
   }


   //#..............................makeTable (from brightness and contrast)
   protected int[] makeTable()
   {
      int[] table = new int[256];
      for(int i=0;i<256;i++)
      {
         // Example with brightness 1.2 and contrast 1.5: i 128 gives 0.502*1.2 = 0.602, then
         // 0.102*1.5 + 0.5 = 0.654, so 166. Values can leave 0..255 here, before keepRGB.
         int value = (int) (255 * transferFunction(i / 255.0));
         table[i] = RGBFilter.keepRGB(value);
      }

      return table;
   }//Fin de makeTable


   //#................................transferFunction - calcular replica valor..........
   protected double transferFunction(double input)
   {
      //Adjust brightness and contrast
      input = input * brightness; // Brightness
      // Contrast pivots around mid-grey 0.5; a contrast of 0 maps every input to 0.5.
      input = (input - .5) * contrast + .5; // Contrast

      return input;
   }//Fin de transferFunction


}//####################################### Fin de la clase Brightness and contrast Filter
