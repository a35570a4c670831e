package com.allerel.utils.imaging;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ByteLookupTable;
import java.awt.image.ColorConvertOp;
import java.awt.image.LookupOp;
import java.awt.image.RasterFormatException;
import java.awt.image.RescaleOp;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

//#........................................Clase AWTUtils
//#...........................................................................................
public class AWTUtils
{
   //Array de nombres de filtros
   public static String filterNames[] = { "Original",
                                          "Gray Scale",
                                          "Negative",
                                          "Brighten (linear)",
                                          "Light (table)",
                                          "Dark (table)",
                                          "Mirror"};
   //IDs de los filtros
   public static int FILTER_ORIG = 0;
   /**
    * Each ID indexes both filterNames and the filter array built in filtrar_imagen, so the two
    * must stay in the same order.
    */
   public static int FILTER_GREY = 1;
   public static int FILTER_NEG = 2;
   public static int FILTER_BRIGHTEN = 3;
   public static int FILTER_LIGHT = 4;
   public static int FILTER_DARK = 5;
   public static int FILTER_MIRROR = 6;


   /**
    * Direction codes for rotateBufferedImage; any other value makes it return null.
    */
   public static final int RIGHT = 0x020000;
   public static final int LEFT = 0x004000;
   public static final int DOWN = 0x000400;


   /**
    * Reads only the header through the first ImageIO reader that accepts input and reports image
    * index 0. Returns null when no reader matches or anything throws.
    */
   public static Dimension getImageDimension(Object input)
   {
      try
      {
         ImageInputStream iis = ImageIO.createImageInputStream(input);
         Iterator readers = ImageIO.getImageReaders(iis);
         if (readers.hasNext())
         {
            ImageReader reader = (ImageReader) readers.next();
            try
            {
               reader.setInput(iis);
               return new Dimension(reader.getWidth(0),reader.getHeight(0));
            }
            finally
            {
               // In finally so the reader is released even when getWidth or getHeight throws.
               reader.dispose();
               iis.close();
            }
         }
         if (iis != null)
            iis.close();
         return null;
      }
      catch(Exception e)
      {
         e.printStackTrace();
         return null;
      }
   }


   //#......Rotar BufferedImage..................................
   public static BufferedImage rotateBufferedImage(BufferedImage image, int direction)
   {
      BufferedImage result = null;

      //#..... Crear Buffered image...
      result = new BufferedImage(image.getHeight(),
                                 image.getWidth(),
                                 image.getType());

      //#..... Crear Graphics2D del result................................
      Graphics2D g = result.createGraphics();

      //#..... Crear transform con Height y Width.........................
      AffineTransform at = g.getTransform();

      //#..... Menos 90 grados...........................................................
      if(direction == LEFT)
      {
         // Rotating by -90 degrees maps (x, y) to (y, -x), so drawing at (-width, 0) lands the
         // source in 0..height by 0..width, the swapped size of result.
         at.rotate(Math.toRadians(-90));
         g.transform(at);
         g.drawImage(image,
                     -image.getWidth(),
                     0,
                     image.getWidth(),
                     image.getHeight(),
                     null);
      }

      //#..... 90 grados.................................................................
      else if(direction == RIGHT)
      {
         // Rotating by 90 degrees maps (x, y) to (-y, x), so drawing at (0, -height) lands the
         // source in 0..height by 0..width.
         at.rotate(Math.toRadians(90));
         g.transform(at);
         g.drawImage(image,
                     0,
                     -image.getHeight(),
                     image.getWidth(),
                     image.getHeight(),
                     null);
      }

      else if(direction == DOWN)
      {
         // This matrix maps y to height - y and leaves x unchanged, a top-to-bottom flip.
         // op.filter writes it into a new image of the source size rather than through g.
         at = new AffineTransform(1.0f,0.0f,0.0f,-1.0f,0.0f,image.getHeight());
         AffineTransformOp op = new AffineTransformOp(at,AffineTransformOp.TYPE_BILINEAR);
         result = op.filter(image,new BufferedImage(image.getWidth(),image.getHeight(),image.getType()));
      }

      else
      {
         result = null;
      }

      //#..... dispose
      g.dispose();
      g = null;

      //#..... return
      return result;

   }


   //#.......................................Centrar
   public static Rectangle fitRectangle(Rectangle area, Rectangle shape)
   {
      //#..... Variables locales
      int new_w, new_h, x, y;

      //#..... Tamaño del area con aspect ratio de shape
      new_w = Math.min(area.width, (int) ((double)(area.height * shape.width)/ shape.height));
      // Largest rectangle with the aspect ratio of shape that fits inside area. Example: area
      // 400x300, shape 16x9: new_w = min(400, 533) = 400, new_h = min(300, 225) = 225.
      new_h = Math.min(area.height, (int) ((double)(area.width * shape.height)/ shape.width));

      //#..... Cordenada del area.......................................
      x = area.x + (area.width - new_w) / 2;
      // Integer division puts an odd leftover pixel on the right or bottom. Example: (300 - 225) /
      // 2 = 37 above, 38 below.
      y = area.y + (area.height - new_h) / 2;

      //#..... return Area dimensionada
      return new Rectangle(x, y, new_w, new_h);
   }


   //#.......................................drawCenteredText
   public static void drawCenteredText(Graphics2D g,
                                       int x,
                                       int y,
                                       int w,
                                       int h,
                                       String text)
   {

      FontMetrics fm = g.getFontMetrics();

      //#..... Includes past baseline
      int ascent = 0;
      int descent = 0;
      int font_w = 0;
      int font_h = 0;

      //#..... Font width
      font_w = fm.stringWidth(text);

      //#..... Font height
      if(fm.getDescent() > 0)
      {
         // With a zero descent the height falls back to getHeight, which also counts leading.
         ascent = fm.getAscent();
         descent = fm.getDescent();
         font_h = ascent + descent;
      }

      else
         font_h = fm.getHeight();

      //#..... Dibujar en x,y (baseline izquierdo)
      float cx = x + (w - font_w)/2.0f;
      // The top of the vertically centred block plus the ascent gives the baseline. Example: y 0,
      // h 20, ascent 12, descent 4: cy = 10.5 - 8 + 12 = 14.5.
      float cy = y + (h + 1)/2.0f - font_h/2.0f + fm.getAscent();

      // When the line height exceeds the box, the baseline is set so descenders touch the bottom
      // edge, and the tops of the glyphs may be clipped.
      if(fm.getHeight() > h)
      {
         //#..... La fuente no cabe: alinear sobre el borde inferior
         cy = y + h - Math.abs(fm.getDescent());

      }

      g.drawString(text, cx, cy);

   }


   //#......................................Rotar texto
   public static void drawRotatedText(Graphics2D g,int x,int y,int angle,String text)
   {
      g.translate((float) x, (float) y);
      g.rotate(Math.toRadians(angle));
      g.drawString(text,0,0);
      // Undone in reverse order so g's transform ends as it was before the call. The angle is in
      // degrees; a positive angle turns from +x towards +y, which is clockwise on screen.
      g.rotate(-Math.toRadians(angle));
      g.translate(-(float)x,-(float)y);
   }


   //#......................................drawVerticalText
   public static void drawVerticalText(Graphics2D g,int x,int y,String text)
   {
      //#..... Altura de la letra
      int h = g.getFontMetrics().getHeight();
      int l =text.length();

      //#..... loop
      for (int i = 0; i < l+1; i++)
      {
         // y is the baseline of the first character. Each further character is drawn one line
         // height lower.
         if (i==l)
            g.drawString(text.substring(i),x,y+i*h);

         else
            g.drawString(text.substring(i,i+1),x,y+i*h);
      }
   }


   //#......................................limiteString
   public static String limitString(Graphics2D g,String string,int limit)
   {
      String result = string;

      try
      {
         //#..... ancho del texto
         FontMetrics fm = g.getFontMetrics();
         // The ellipsis is appended after measuring and only when at least three characters were
         // cut, so its width is not counted against limit.
         int w = fm.stringWidth(result);

         //#..... limitar ancho del texto....................
         while (w > limit)
         {
            // Removes one character per pass. For a limit of 0 or more this stops at the empty
            // string at the latest, because its width is 0.
            result = result.substring(0,result.length()-1);
            w = fm.stringWidth(result);
         }

         //#..... String
         if (string.length()-result.length() >= 3)
            result += "...";
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }

      return result;
   }


   //#.................................recortar_imagen
   public static BufferedImage recortar_imagen(BufferedImage bi,int w,int h)
   {
      //#..... Declarar variables................................................................
      double startX = 0;
      double startY = 0;
      double cropW = 0;
      double cropH = 0;

      double pw = 0; //Ancho de la imagen
      double ph = 0; //Alto de la imagen

      // Every normal path returns bi itself or a getSubimage view that shares its pixel data, so
      // drawing on the result also changes bi.
      try
      {
         //#..... Validar imagen.......................
         if (bi == null)
            return bi;

         //#..... Ancho y alto de la imagen............................
         pw = (double) bi.getWidth();  //320*1.5=480
         ph = (double) bi.getHeight(); //240*1.5=360

         //#..... Invertir destino segun se requiere..........
         if ((pw-ph)*(w-h) < 0)
         {
            // When image and target differ in orientation, exactly one of (pw-ph) and (w-h) is
            // negative, so w and h are swapped to match the image. Example: a 480x360 image with a
            // 240x320 target becomes 320x240; both ratios are then 4/3 and bi comes back
            // uncropped.
            int aux = w;
            w = h;
            h = aux;
         }

         //#..... Calcular dimension.................................................................
         double pRatio = (double)(pw/ph); //480/360 = 1.33
         double bRatio = (double)w/h;     //240/320 = 0.75

         //#..... Calcular posicion.................................................................
         if(pw != w || ph != h)
         {
            // Image relatively wider: full height is kept and equal strips are trimmed left and
            // right. Example: a 480x360 image with a 300x300 target gives startX 60 and a 360x360
            // crop.
            if (bRatio < pRatio)
            {
               startX = ((pw-(ph*bRatio))/2.0d);
               startY = 0;
               cropW = pw-(startX*2);
               cropH = ph;
            }

            else if (bRatio > pRatio)
            {
               // Image relatively taller: full width is kept and equal strips are trimmed top and
               // bottom.
               startX = 0;
               startY = ((ph-(pw*(1/bRatio)))/2.0d);
               cropW = pw;
               cropH = ph-(startY*2);
            }

            else
               return bi;
         }

         else
         {
            System.out.println("La imagen ya está encuadrada");
            return bi;
         }

         //#..... return....................................................................
         return bi.getSubimage(
         Math.round((float)startX),
         Math.round((float)startY),
         Math.round((float)cropW),
         Math.round((float)cropH));
      }
      catch(java.awt.image.RasterFormatException rfe)
      {
         // getSubimage throws this when the rounded crop box reaches outside bi; callers then get
         // null.
         rfe.printStackTrace();
         System.err.println("Se ha producido un error mientras se encuadraban las imagenes:\n" + rfe + "\n\n");
         return null;
      }
   }


   //#.................................encajar_imagen
   public static BufferedImage encajar_imagen(BufferedImage bi,int w,int h)
   {
      //#..... Declarar variables...................................
      double startX, startY, cropW, cropH, scaleWH, scaleHW, pi_ratio, goal_ratio;
      startX = startY = cropW = cropH = scaleWH = scaleHW = pi_ratio = goal_ratio = 0;

      // The result is TYPE_INT_RGB, so alpha in bi is dropped and pixels left uncovered stay
      // black.
      try
      {
         //#..... Validar imagen.......................................
         if (bi == null)
            return bi;

         //#..... Relaciones de aspecto..................................
         pi_ratio = (double)bi.getWidth()/bi.getHeight();
         goal_ratio = (double)w/h;

         //#..... Calcular posicion...........................................................
         if (pi_ratio >= goal_ratio) //Imagen mas ancho
         {
            // Image relatively wider than the target: the width becomes w and the height follows
            // the image ratio. Example: 800x400 into 300x300 gives 300x150 with startY 75.
            scaleWH = ((double)w);
            scaleHW = scaleWH * (1 / pi_ratio);
            startX = 0;
            startY = Math.abs(h - scaleHW)/2;
         }

         else
         {
            // Otherwise the height becomes h. Example: 400x800 into 300x300 gives 150x300 with
            // startX 75.
            scaleHW = ((double)h);
            scaleWH = scaleHW * pi_ratio;
            startX = Math.abs(w - scaleWH)/2;
            startY = 0;
         }

         //#..... Crear buffered image........................................................
         BufferedImage result = new BufferedImage(w,h,
         BufferedImage.TYPE_INT_RGB);

         //#..... Crear graphics.............................................................
         Graphics2D g = result.createGraphics();

         //#..... Hints............................................................
         g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
         g.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

         g.drawImage(bi,
                     Math.round((float)startX),
                     Math.round((float)startY),
                     Math.round((float)scaleWH),
                     Math.round((float)scaleHW),
                     null);
         g.dispose();

         //#..... return....................................................................
         return result;
      }
      catch(java.awt.image.RasterFormatException rfe)
      {
         rfe.printStackTrace();
         System.err.println("Se ha producido un error mientras se encuadraban las imagenes:\n" + rfe + "\n\n");
         return null;
      }
   }


   //#....................................estirar_imagen...........................................................
   public static BufferedImage estirar_imagen(BufferedImage source, int width, int height)
   {
      //#..... Informar de que estamos estirando la imagen
      System.out.println("Redimensionando imagen a "+width+"x"+height);

      //#..... Creamos el objeto "imagen cambiada de tamaño"
      BufferedImage alteredImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      // Scales to exactly width x height with separate factors, ignoring aspect ratio.
      // TYPE_INT_RGB drops any alpha.
      Graphics2D g = alteredImage.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      g.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

      //#..... Factores de escala
      double xScaleFactor = (double) width / (double) source.getWidth();
      // Example: 640x480 to 320x320 gives factors 0.5 and about 0.667.
      double yScaleFactor = (double) height / (double) source.getHeight();

      //#..... Draw to the Graphics context, apply transform on the fly
      g.drawImage(source,new AffineTransformOp(AffineTransform.getScaleInstance(
                  xScaleFactor, yScaleFactor), AffineTransformOp.TYPE_BICUBIC),0,0);
      g.dispose();
      return alteredImage;
   }
   
	
   //#................................filtrar_imagen.............................................................
   public static BufferedImage filtrar_imagen(BufferedImage bi_in,int filtro,float brilloFactor)
   {
      //#..... Validar buffered image
      if (bi_in == null)
         return bi_in;

      //#..... Valores por defecto
      if (filtro < 0 || filtro > 6)
         filtro = 1;

      // By here any filtro outside 0..6 has become grey scale; FILTER_ORIG returns bi_in. A
      // brilloFactor outside the open range 0..255 becomes 0.90. RescaleOp clamps its results, so
      // factors above 1 brighten and factors below 1 darken.
      if (brilloFactor <= 0f || brilloFactor >= 255f)
         brilloFactor = 0.90f;

      //#..... Iniciar lookup tables
      byte[] light,dark;

      //#..... Crear buffers para las lookups tables
      //#..... Light: raiz cuadrada, Dark: cuadrado
      byte[] lightData = new byte[256];
      // Light maps i to sqrt(i/255)*255 and dark maps it to (i/255)^2*255; both keep 0 and 255
      // fixed. Example: light turns 64 into 127, dark turns 128 into 64.
      for (int i = 0; i < 256; i++)
         lightData[i] = (byte) (int) (Math.sqrt(i / 255.0) * 255.0);

      byte[] darkData = new byte[256];
      for (int i = 0; i < 256; i++)
         darkData[i] = (byte) (int) (Math.pow(i / 255.0, 2.0) * 255.0);

      //#..... Hacer el lookup object array
      BufferedImageOp[] filter = new BufferedImageOp[7];

      //#..... Construir operacion de filtros, necesitando solo una referencia
      //......aplicando a cada uno de ellos una funcion de transferenia distinta.
      //.......El (null) convertira de color al color correcto espacio y tipo
      //#..... aplicar nada - filtro 0
      filter[0] = null;

      //#..... Cargar el "ColorConvertOp"-Grey Scale filter del Java - filtro 1
      filter[1] = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);

      //#..... Negative filter - filtro 2
      filter[2] = new RescaleOp(-1.0f,255f,null); //-1*(X)+255

      //#..... brighten filter - filtro 3
      filter[3] = new RescaleOp(brilloFactor,0,null); //factor*(X)+0

      //#..... Light table.........................
      light = lightData;

      // #..... Light table filter - filtro 4
      filter[4] = new LookupOp(new ByteLookupTable(0,light),null);

      //#..... Dark table
      dark = darkData;

      //#..... Dark table filter - filtro 5
      filter[5] = new LookupOp(new ByteLookupTable(0,dark),null);

      //#..... Mirror (Horizontal flip) - filtro 6
      AffineTransform tx;

      // Translate then scale gives x' = width - x, a left-to-right mirror within the same bounds.
      tx = AffineTransform.getTranslateInstance(bi_in.getWidth(),0);
      tx.scale(-1,1);

      filter[6] = new AffineTransformOp(tx,AffineTransformOp.TYPE_BILINEAR);

      //#..... Validar filtro.........................................................................
      if (filter[filtro] == null)
         return bi_in;

      // filterNames is indexed by the same ID. filter with a null destination returns a new image
      // and leaves bi_in untouched.
      System.out.println("Aplicando filtro: "+filterNames[filtro]);

      //#..... return imagen filtrada........................................................................
      return filter[filtro].filter(bi_in,null);
   }


   //#.................................flipX
   public static BufferedImage flipX(BufferedImage bi)
   {
      BufferedImage result;

      //#..... Iniciar transformacion.............................................
      AffineTransform at = new AffineTransform(1.0f,0.0f,0.0f,-1.0f,0.0f,bi.getHeight());

      // Despite the method name, this matrix maps y to height - y, a top-to-bottom flip.
      AffineTransformOp op = new AffineTransformOp(at,AffineTransformOp.TYPE_BILINEAR);

      // The destination copies bi's type. The BufferedImage constructor throws
      // IllegalArgumentException for TYPE_CUSTOM, and rotateBufferedImage builds its result the
      // same way.
      result = new BufferedImage(bi.getWidth(),bi.getHeight(),bi.getType());

		result = op.filter(bi,result);

      return result;
   }


   //#.................................FillOrFit
   public static BufferedImage FillOrFit(BufferedImage bi,int w,int h)
   {
      //#..... Declarar variables........................................
      double Rmin = 0.95; //Ajuste a derecha
		// imageRadio divides the source aspect ratio by the target one. Within 5 percent of 1 the
		// image is stretched, otherwise fitted. Example: 1920x1080 into 1280x720 gives 1.0 and
		// stretches; into 1280x768 it gives about 1.067 and fits.
		double Rmax = 1.05; //Ajuste a izq
      BufferedImage result, fitted_bi;
      result = fitted_bi = null;

      //#..... Calcular radio imagen....................................................................
      double imageRadio = ((double)bi.getWidth()/(double)bi.getHeight())/((double)w/(double)h);
      
      //#..... Si radios son similares.............................................
      if((Rmin < imageRadio) && (imageRadio < Rmax))
         result = estirar_imagen(bi,w,h);
         
      //#..... De lo contrario..........................
      else
          result = encajar_imagen(bi,w,h);
      
       fitted_bi = null;

      //#..... return....................................................................
      return result;
   }


   //#.................................reducir_imagen
   public static BufferedImage reducir_imagen(BufferedImage image,int targetW,int targetH)
   {
      //#..... Variables locales
      int originW, originH;

      //#..... Obtener dimensiones del imagen incial
      originW = image.getWidth();
      // Compares pixel counts rather than each side, then scales each axis on its own. Example:
      // 1000x100 (100000 px) into 300x300 (90000 px) is scaled although its height triples.
      originH = image.getHeight();

      //#..... Reducir de manera no proporcional (Si el tamaño original es mayor)
      if((originW*originH) > (targetW*targetH))
      {
         //#..... Create a blank image
         BufferedImage alteredImage = new BufferedImage(targetW,targetH, BufferedImage.TYPE_INT_RGB);
         Graphics2D g = alteredImage.createGraphics();

         //#..... Draw the image
         AffineTransform at = AffineTransform.getScaleInstance(
         (double)targetW/(double)originW,(double)targetH/(double)originH);

         g.drawImage(image,new AffineTransformOp(at,AffineTransformOp.TYPE_BICUBIC),0,0);
         g.dispose();

         image = alteredImage;
      }

      // When no scaling happens the same instance is returned.
      return image;
   }

}//Fin de la clase
//############################################################
