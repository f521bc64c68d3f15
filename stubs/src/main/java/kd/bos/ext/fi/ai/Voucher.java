// Stand-in for the host platform's Voucher: the id and number of a voucher made from a bill.
package kd.bos.ext.fi.ai;

public class Voucher {
    private final Long id;
    private final String voucherNo;

    public Voucher(Long id, String voucherNo) {
        this.id = id;
        this.voucherNo = voucherNo;
    }

    public Long getId() {
        return id;
    }

    public String getVoucherNo() {
        return voucherNo;
    }
}
