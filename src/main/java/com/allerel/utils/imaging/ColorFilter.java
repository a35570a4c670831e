package com.allerel.utils.imaging;

import com.jhlabs.image.Curve;
import com.jhlabs.image.CurvesFilter;

import java.awt.image.RGBImageFilter;

//######################Filtro de color################
//################
class ColorFilter extends RGBImageFilter
{
	//##...Filtro curva
	CurvesFilter m_curvesFilter;


   //###...............................Construir filtro
   public ColorFilter(double r,double g,double b)throws RGBException
   {
      //#..... Validar rojo
      if(r < 0 || r > 2)
         throw new RGBException("RGBException: red factor not valid (" + r + ")");

      //#..... Validar verde
      if(g < 0 || g > 2)
         throw new RGBException("RGBException: green factor not valid (" + g + ")");

      //#..... Validar azul
      if(b < 0 || b > 2)
         throw new RGBException("RGBException: blue factor not valid (" + b + ")");


      //#..... El filtro puede filtrar IndexColorModel por medio de presetColormap()
      canFilterIndexColorModel = true;

		//#..... Cargar valores
		Curve rCurve = new Curve();
		// Each channel gets one knot at input 0.5 with output factor / 2. So 1.0 gives (0.5, 0.5),
		// 2.0 gives (0.5, 1.0) and 0 gives (0.5, 0.0). The 0..2 checks keep these outputs within
		// 0..1.
		rCurve.addKnot(0.5f,(float)(r/2.0) );

		Curve gCurve = new Curve();
		gCurve.addKnot(0.5f,(float)(g/2.0) );

		Curve bCurve = new Curve();
		bCurve.addKnot(0.5f,(float)(b/2.0) );

      // Una curva para cada canal rojo, verde y azul
   	Curve[] m_curves = {rCurve,gCurve,bCurve};

   	//###..... nuevo filtro de curva
		m_curvesFilter = new CurvesFilter();

   	//#..... Iniciar colores
   	m_curvesFilter.setCurves(m_curves);

		//#..... Precalcular la tabla de consulta
      m_curvesFilter.getLUT();

   }//Fin de constructor


   //#............................Filtrar RGB
   @Override
   public int filterRGB(int x, int y, int rgb)
   {
      // Per-pixel work goes to m_curvesFilter, using the curves set in the constructor.
      return m_curvesFilter.filterRGB(x, y, rgb);
   }




}//####################################### Fin de la clase
