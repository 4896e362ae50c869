package kha.prog.mikrotik;

/**
 * Subclass kept so the service is declared under this package.
 */
public class vpn extends kha.prog.minid.vpn{
}
