/*
 * Orders OfferParser hits by ascending start position; equal starts count as ties.
 */
package app.zenvono

class ExtractKilometerHitsComparator : Comparator<OfferParser.Hit> {
    override fun compare(a: OfferParser.Hit, b: OfferParser.Hit) = a.start.compareTo(b.start)
}
