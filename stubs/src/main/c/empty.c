/*
 * Stand-in for the barcode decoder libraries that ScannerSE4710Device loads (IAL, SDL and the
 * barcodereader libraries, by the names it asks for): empty libraries, so that loading succeeds.
 * The code calls no native function of them.
 */
