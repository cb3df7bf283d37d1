package garleno.interfaces;

/**
 * 通话状态
 */
public enum CallStatus {
    //通话开始
    CALL_BEGIN,
    //主呼端占线
    CAll_BUSY,
    //被呼端未登录
    CALL_NOROOM,
    //房间已满
    CALL_IS_FULL
}
