package app.support;

final class SeriesFactory {
   // Shared instances returned for empty input
   static final ElementSequence emptyLineSeries = new ElementSequence();
   static final ElementSet emptyBarSeries = new ElementSet();

   static ElementSequence createPlotSeries(ElementVector list) {
      // Empty input returns the shared emptyLineSeries, so every empty result is the same object.
      return list.elements.size() <= 0?emptyLineSeries:new ElementSequence(list);
   }

   static ElementSet createPlotSeries(ElementVector list, boolean isEdge) {
      // Empty input returns the shared emptyBarSeries and isEdge is ignored.
      return list.elements.size() <= 0?emptyBarSeries:new ElementSet(list, isEdge);
   }
}
