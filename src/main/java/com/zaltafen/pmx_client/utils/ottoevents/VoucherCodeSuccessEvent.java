package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted after a voucher code was redeemed.
 */
public class VoucherCodeSuccessEvent {
}
