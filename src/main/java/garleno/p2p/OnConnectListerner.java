package garleno.p2p;

public interface OnConnectListerner {

    //连接服务端的结果
    void onRusultCallBack(boolean isOk);

    //对方发来 comeonbaby（true）或 ohnobaby（false）
    void onConnectToCall(boolean isOn);
}
