/*
 * Holds a fixed table of SMS donation campaigns keyed by id, built once when the object first
 * initialises. Each Campaign carries a country code, a currency code, a print string and one or
 * more Routes. Each Route pairs a set of operator codes with a shortcode and a list of Tiers. Each
 * Tier pairs an integer amount with the message text and a count. Local helper functions for each
 * country fill in the repeated country, currency and single-route shape, so each entry lists only
 * what differs.
 */
package com.torbevio.snoozeandlose

object CharitySmsCampaigns {
    /**
     * One option on a route. Most entries use count 1, but the shared Egyptian list scales count
     * with amount: 500 goes with 1, 2000 with 4 and 5000 with 10.
     */
    data class Tier(val amountMinor: Int, val message: String, val count: Int)

    /**
     * operators is empty on every route except those of jo-khcf, where each route holds one
     * operator code and its own shortcode.
     */
    data class Route(
        val operators: Set<String>,
        val shortcode: String,
        val tiers: List<Tier>
    )

    /**
     * print is an eight-character hex string stored exactly as given; nothing in this file reads
     * it.
     */
    data class Campaign(
        val id: String,
        val country: String,
        val currency: String,
        val print: String,
        val routes: List<Route>
    )

    /**
     * buildList keeps declaration order, then associateBy keys each campaign by id. If two ids
     * matched, the later entry would replace the earlier one, so ids must stay unique for every
     * campaign to stay reachable.
     */
    val all: Map<String, Campaign> = buildList {
        /**
         * All seven Egyptian campaigns share this one list, so editing it changes the tiers of
         * every one of them.
         */
        val egyptTiers = listOf(Tier(500, "تبرع", 1), Tier(2000, "تبرع", 4), Tier(5000, "تبرع", 10))
        add(Campaign("eg-57357", "eg", "EGP", "84035a94", listOf(Route(emptySet(), "57357", egyptTiers))))
        add(Campaign("eg-food-bank", "eg", "EGP", "8c5ad3ef", listOf(Route(emptySet(), "9595", egyptTiers))))
        add(Campaign("eg-magdi-yacoub", "eg", "EGP", "f516a23a", listOf(Route(emptySet(), "9698", egyptTiers))))
        add(Campaign("eg-resala", "eg", "EGP", "274f4389", listOf(Route(emptySet(), "9598", egyptTiers))))
        add(Campaign("eg-baheya", "eg", "EGP", "09d9db91", listOf(Route(emptySet(), "9602", egyptTiers))))
        add(Campaign("eg-misr-el-kheir", "eg", "EGP", "3ff54b9b", listOf(Route(emptySet(), "9597", egyptTiers))))
        add(Campaign("eg-abu-el-rish", "eg", "EGP", "9f2a0672", listOf(Route(emptySet(), "9655", egyptTiers))))

        /**
         * Each country helper below fixes the country and currency and wraps the shortcode and
         * tiers in a single Route with an empty operator set.
         */
        fun gb(id: String, print: String, shortcode: String, tiers: List<Tier>) =
            Campaign(id, "gb", "GBP", print, listOf(Route(emptySet(), shortcode, tiers)))
        add(gb("gb-cancer-research-uk", "580fe3b0", "70180", listOf(Tier(300, "THREE", 1))))
        add(gb("gb-alzheimers-society", "96b58fcf", "70567", listOf(Tier(300, "CARE3", 1))))
        add(gb("gb-cats-protection", "84844d53", "70030", listOf(Tier(300, "THREE NO", 1))))
        add(gb("gb-childrens-trust", "0fbe5eaf", "70800", listOf(Tier(500, "CHILD", 1))))
        add(gb("gb-british-red-cross", "1cff6d37", "70141", listOf(Tier(1000, "GIVE10 NO", 1))))

        /**
         * Every Czech campaign uses shortcode 87777 and amount 3000; only the message text tells
         * them apart.
         */
        fun cz(id: String, print: String, tiers: List<Tier>) =
            Campaign(id, "cz", "CZK", print, listOf(Route(emptySet(), "87777", tiers)))
        add(cz("cz-unicef", "74e10929", listOf(Tier(3000, "DMS UNICEF 30", 1))))
        add(cz("cz-lekari-bez-hranic", "497e4a8d", listOf(Tier(3000, "DMS MSF 30", 1))))
        add(cz("cz-cesky-cerveny-kriz", "f9db8907", listOf(Tier(3000, "DMS CCK 30", 1))))
        add(cz("cz-clovek-v-tisni", "bf151f3b", listOf(Tier(3000, "DMS SKUTEK 30", 1))))
        add(cz("cz-konto-bariery", "55be40fa", listOf(Tier(3000, "DMS KONTOBARIERY 30", 1))))
        add(cz("cz-dogpoint", "899ca73d", listOf(Tier(3000, "DMS DOGPOINT 30", 1))))

        /**
         * Each French campaign has its own shortcode. Two of them share message DON2 and amount
         * 200 and differ only by shortcode.
         */
        fun fr(id: String, print: String, shortcode: String, tiers: List<Tier>) =
            Campaign(id, "fr", "EUR", print, listOf(Route(emptySet(), shortcode, tiers)))
        add(fr("fr-secours-populaire", "40fd5453", "92222", listOf(Tier(500, "DON5", 1))))
        add(fr("fr-restos-du-coeur", "80796735", "92424", listOf(Tier(500, "DON", 1))))
        add(fr("fr-secours-catholique", "0107f39a", "92900", listOf(Tier(200, "DON2", 1))))
        add(fr("fr-recherche-medicale", "5ed71e21", "92300", listOf(Tier(500, "FRM", 1))))
        add(fr("fr-amnesty", "7454a69f", "92010", listOf(Tier(200, "DON2", 1))))
        add(fr("fr-action-contre-la-faim", "b8c0d0cd", "92020", listOf(Tier(300, "DON3", 1))))

        /**
         * This helper always builds a single tier of amount 300 and count 1. Two campaigns share
         * shortcode 469 and differ only by message.
         */
        fun nz(id: String, print: String, shortcode: String, message: String) =
            Campaign(id, "nz", "NZD", print, listOf(Route(emptySet(), shortcode, listOf(Tier(300, message, 1)))))
        add(nz("nz-spca", "295fa7e7", "3181", "SPCA"))
        add(nz("nz-rsa", "196a8165", "8595", "Poppy"))
        add(nz("nz-gumboot-friday", "8a6e0d9b", "469", "BOOTS"))
        add(nz("nz-i-am-hope", "c4b25388", "469", "HOPE"))

        /**
         * This helper takes the amount per campaign, from 5000 to 10000 here, and still uses count
         * 1.
         */
        fun tr(id: String, print: String, shortcode: String, amountMinor: Int, message: String) =
            Campaign(id, "tr", "TRY", print, listOf(Route(emptySet(), shortcode, listOf(Tier(amountMinor, message, 1)))))
        add(tr("tr-kizilay", "d139cca6", "2868", 5000, "BAĞIŞ"))
        add(tr("tr-tev", "040fb8bc", "6760", 5000, "EGİTİM"))
        add(tr("tr-tegv", "879128be", "3353", 7500, "TEGV"))
        add(tr("tr-akut", "6b10efc1", "2930", 10000, "AKUT"))
        add(tr("tr-unicef", "5d3a89c8", "3005", 10000, "UMUT"))
        add(tr("tr-tema", "15ee475c", "3464", 10000, "TEMA"))

        /**
         * These remaining single-route campaigns are written out with named arguments instead of a
         * helper; each still has an empty operator set.
         */
        add(
            Campaign(
                id = "pl-fundacja-polsat",
                country = "pl",
                currency = "PLN",
                print = "d98cb02f",
                routes = listOf(Route(emptySet(), "7531", listOf(Tier(615, "POMOC", 1))))
            )
        )
        add(
            Campaign(
                id = "pl-fundacja-anny-dymnej",
                country = "pl",
                currency = "PLN",
                print = "e66ba7db",
                routes = listOf(Route(emptySet(), "74711", listOf(Tier(492, "POMAGAM", 1))))
            )
        )
        add(
            Campaign(
                id = "pl-fundacja-pod-debem",
                country = "pl",
                currency = "PLN",
                print = "40b29631",
                routes = listOf(Route(emptySet(), "74365", listOf(Tier(492, "WSPIERAM", 1))))
            )
        )

        add(
            Campaign(
                id = "za-msf",
                country = "za",
                currency = "ZAR",
                print = "9fdce809",
                routes = listOf(Route(emptySet(), "42110", listOf(Tier(3000, "LIFE", 1))))
            )
        )

        add(
            Campaign(
                id = "pk-shaukat-khanum",
                country = "pk",
                currency = "PKR",
                print = "322c30cb",
                routes = listOf(Route(emptySet(), "7770", listOf(Tier(10000, "100", 1))))
            )
        )
        add(
            Campaign(
                id = "pk-indus-hospital",
                country = "pk",
                currency = "PKR",
                print = "52e8ec47",
                routes = listOf(Route(emptySet(), "9880", listOf(Tier(2000, "Donation", 1))))
            )
        )

        add(
            Campaign(
                id = "sa-ehsan",
                country = "sa",
                currency = "SAR",
                print = "eb24cfd0",
                routes = listOf(Route(emptySet(), "5005", listOf(Tier(1000, "10", 1))))
            )
        )

        /**
         * This is the only campaign with several routes. Each route names one operator code and
         * its own shortcode, and all three use amount 100.
         */
        add(
            Campaign(
                id = "jo-khcf",
                country = "jo",
                currency = "JOD",
                print = "a60102db",
                routes = listOf(
                    Route(setOf("41601"), "97070", listOf(Tier(100, "Life", 1))),
                    Route(setOf("41677"), "98851", listOf(Tier(100, "Hope", 1))),
                    Route(setOf("41603"), "98222", listOf(Tier(100, "Hope", 1)))
                )
            )
        )
    }.associateBy { it.id }
}
