package app.zenvono

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfferParserTest {
    private val twoLegCard = """
        UberX
        R$ 18,50
        4,90 (120)
        6 min (2,4 km)
        Rua Itapeva, 120 - Jardim Satélite
        Viagem de 20 min (9,8 km)
        Avenida Doutor Cassiano Ricardo, 500 - Jardim Aquarius
        Selecionar
    """.trimIndent()

    @Test
    fun parsesTheExampleCard() {
        val m = OfferParser.parse(OfferParser.EXAMPLE)!!
        assertEquals(22.40, m.fare, 1e-9)
        assertEquals(1.96, m.perKm, 1e-9)
        assertEquals(4.94, m.passengerRating!!, 1e-9)
        assertEquals(510, m.passengerTrips)
    }

    @Test
    fun twoLegCardGivesPickupDistanceAndDestination() {
        assertEquals(2.4, OfferParser.parse(twoLegCard)!!.claimedPickupKm!!, 1e-9)
        assertEquals(2.4, DestinationZones.pickupKm(twoLegCard)!!, 1e-9)
        assertEquals("Avenida Doutor Cassiano Ricardo, 500 - Jardim Aquarius", DestinationZones.destinationBlob(twoLegCard))
        assertEquals("Rua Itapeva, 120 - Jardim Satélite", DestinationZones.pickupBlob(twoLegCard))
    }

    @Test
    fun ocrDecimalsAreJoinedWithoutTouchingFaresOrRatings() {
        assertEquals("9.6 km e 2.1 km", DestinationZones.fixOcrDecimals("9, 6 km e 2,l km"))
        for (kept in listOf("R$ 1.234,56", "4,94 (510)", "4,94 · 510")) {
            assertEquals(kept, DestinationZones.fixOcrDecimals(kept))
        }
    }

    @Test
    fun destinationZones() {
        fun zone(destination: String) =
            DestinationZones.resolve(app, "UberX\nR$ 20,00\n5 min (1,5 km)\nRua Itapeva, 120\nViagem de 15 min (8,0 km)\n$destination\nSelecionar")
        assertEquals("Zona Oeste", zone("Rua Serra do Mar, 80 - Jardim Aquarius")!!.label)
        assertEquals("Zona Sul", zone("Rua Hum, 45, Zona Sul")!!.label)
        assertEquals("Pinheirinho dos Palmares", zone("Rua Dois, 10 - Pinheirinho dos Palmares")!!.label)
        assertEquals("Zona Leste", zone("Avenida Andrômeda, 1500")!!.label)
        assertEquals("Jacareí", zone("Rua Três, 30 - Parque Meia Lua, Jacareí")!!.label)
        val city = zone("Rua Quatro, 99, São José dos Campos")!!
        assertEquals("São José dos Campos", city.label)
        assertTrue(DestinationZones.isWeak(city))

        val shared = zone("Rua Cinco, 12 - Jardim América")!!
        assertTrue(DestinationZones.isWeak(shared))
        assertFalse(DestinationZones.isWeak(zone("Rua Serra do Mar, 80 - Jardim Aquarius")))
    }
}
