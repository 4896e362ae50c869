package kha.prog.mikrotik;

/**
 * Subclass kept so the hotspot service is declared under this package, as vpn is.
 */
public class service extends kha.prog.minid.service{
}
