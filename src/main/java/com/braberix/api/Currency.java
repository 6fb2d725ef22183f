/*
 * Maps ISO 4217 alphabetic codes to numeric codes and back again. A static block builds the
 * reverse lookup once, at class load, keeping the constant listed first whenever a number repeats.
 * getCurrency reads that lookup and falls back to Unknown. getSendableCurrencyCode pads the number
 * to the four digits the card reader takes.
 */
package com.braberix.api;

import java.util.HashMap;
import java.util.Map;

/**
 * ISO 4217 currencies, named by their alphabetic code and holding their numeric code.
 */
public enum Currency {
	/**
	 * Unknown also goes into the lookup under 0, so getCurrency(0) returns Unknown whether it is
	 * found or falls through.
	 */
	Unknown(0),
	ADP(20), AED(784), AFA(4), AFN(971), ALL(8), AMD(51), ANG(532), AOA(973),
	ARS(32), ATS(40), AUD(36), AWG(533), AYM(945), AZM(31), AZN(944), BAM(977),
	BBD(52), BDT(50), BEF(56), BGL(100), BGN(975), BHD(48), BIF(108), BMD(60),
	BND(96), BOB(68), BOV(984), BRL(986), BSD(44), BTN(64), BWP(72), BYB(112),
	BYN(933), BYR(974), BZD(84), CAD(124), CDF(976), CHE(947), CHF(756), CHW(948),
	CLF(990), CLP(152), CNY(156), COP(170), COU(970), CRC(188), CSD(891), CUC(931),
	CUP(192), CVE(132), CYP(196), CZK(203), DEM(276), DJF(262), DKK(208), DOP(214),
	DZD(12), EEK(233), EGP(818), ERN(232), ESP(724), ETB(230), EUR(978), FIM(246),
	/**
	 * GBP(826) is the currency the example sells in, and it is sent as "0826".
	 */
	FJD(242), FKP(238), FRF(250), GBP(826), GEL(981), GHC(288), GHS(936), GIP(292),
	GMD(270), GNF(324), GRD(300), GTQ(320), GWP(624), GYD(328), HKD(344), HNL(340),
	HRK(191), HTG(332), HUF(348), IDR(360), IEP(372), ILS(376), INR(356), IQD(368),
	IRR(364), ISK(352), ITL(380), JMD(388), JOD(400), JPY(392), KES(404), KGS(417),
	KHR(116), KMF(174), KPW(408), KRW(410), KWD(414), KYD(136), KZT(398), LAK(418),
	LBP(422), LKR(144), LRD(430), LSL(426), LTL(440), LUF(442), LVL(428), LYD(434),
	MAD(504), MDL(498), MGA(969), MGF(450), MKD(807), MMK(104), MNT(496), MOP(446),
	MRO(478), MRU(929), MTL(470), MUR(480), MVR(462), MWK(454), MXN(484), MXV(979),
	MYR(458), MZM(508), MZN(943), NAD(516), NGN(566), NIO(558), NLG(528), NOK(578),
	NPR(524), NZD(554), OMR(512), PAB(590), PEN(604), PGK(598), PHP(608), PKR(586),
	PLN(985), PTE(620), PYG(600), QAR(634), ROL(642), RON(946), RSD(941), RUB(643),
	RUR(810), RWF(646), SAR(682), SBD(90), SCR(690), SDD(736), SDG(938), SEK(752),
	SGD(702), SHP(654), SIT(705), SKK(703), SLE(925), SLL(694), SOS(706), SRD(968),
	SRG(740), SSP(728), STD(678), STN(930), SVC(222), SYP(760), SZL(748), THB(764),
	TJS(972), TMM(795), TMT(934), TND(788), TOP(776), TPE(626), TRL(792), TRY(949),
	TTD(780), TWD(901), TZS(834), UAH(980), UGX(800), USD(840), USN(997), USS(998),
	UYI(940), UYU(858), UZS(860), VEB(862), VED(926), VEF(937), VES(928), VND(704),
	VUV(548), WST(882), XAD(396), XAF(950), XAG(961), XAU(959), XBA(955), XBB(956),
	/**
	 * XCG shares 532 with ANG, which is listed earlier, so getCurrency(532) returns ANG.
	 */
	XBC(957), XBD(958), XCD(951), XCG(532), XDR(960), XOF(952), XPD(964), XPF(953),
	/**
	 * YUM shares 891 with CSD, so getCurrency(891) returns CSD.
	 */
	XPT(962), XSU(994), XTS(963), XUA(965), XXX(999), YER(886), YUM(891), ZAR(710),
	ZMK(894), ZMW(967), ZWD(716), ZWG(924), ZWL(932), ZWN(942), ZWR(935);

	/**
	 * Filled only in the static block and only read afterwards.
	 */
	private static final Map<Integer, Currency> NumericToCurrencyMap = new HashMap<Integer, Currency>();

	static {
		// Where two codes share a number (an old code and its successor), the first listed is kept.
		for (Currency currency : Currency.values()) {
			// Skipping numbers already present is what makes the earlier constant win, for example
			// ANG over XCG for 532.
			if (!NumericToCurrencyMap.containsKey(currency.numericCode)) {
				NumericToCurrencyMap.put(currency.numericCode, currency);
			}
		}
	}

	private final int numericCode;

	Currency(int numericCode) {
		this.numericCode = numericCode;
	}

	/**
	 * Returns the currency with the given ISO 4217 numeric code, or Unknown.
	 */
	public static Currency getCurrency(int numericCode) {
		// A number that is not in the list, such as 1000, gives null here and so returns Unknown.
		Currency currency = NumericToCurrencyMap.get(numericCode);
		return currency == null ? Unknown : currency;
	}

	/**
	 * The numeric code as four digits, as the card reader expects it: GBP gives "0826".
	 */
	public String getSendableCurrencyCode() {
		// Numbers below 1000 get leading zeros: ALL(8) gives "0008" and EUR(978) gives "0978".
		return String.format("%04d", numericCode);
	}
}
