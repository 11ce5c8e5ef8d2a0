/*
 * Decodes a multi-cell LBS packet: one time value, one MCC and MNC, then seven fixed cell entries,
 * followed by a lead-time byte and a language value.
 */
package com.zw.protocol.kks.coder.decode;

import com.zw.common.domain.t808.body.LbsMsg;
import com.zw.common.domain.t808.body.f3.LbsData;
import com.zw.common.utils.AbstractDeCoder;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.DateTimeUtil;

import io.netty.buffer.ByteBuf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 上传LBS多基站信息
 */

public class DeLbsMsg extends AbstractDeCoder {

    private SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");

    public LbsData decode(ByteBuf in, int agreement) throws ParseException {

        List<LbsMsg> lbsMsgList = new ArrayList<>();

        LbsData lbsData = new LbsData();
        //时间
        String time = getTime(in);
        // Any non-zero agreement shifts the time by eight hours through a parse, so a malformed
        // time then throws a ParseException.
        if (agreement != 0) {
            time = DateTimeUtil.getTimsStampToyymmddhhmmss(format.parse(time).getTime() + (8 * 60 * 60 * 1000));
        }
        //MCC
        int mcc = CoderUtil.getShort(in);
        //MNC
        int mnc = CoderUtil.getByte(in);

        //循环7次
        for (int i = 1; i < 7 + 1; i++) {
            LbsMsg lbsMsg = new LbsMsg();//集合内对象
            lbsMsg.setMCC(mcc);//MCC还是用上面的那个
            lbsMsg.setMNC(mnc);
            lbsMsg.setTime(time);//时间
            lbsMsg.setLAC(CoderUtil.getShort(in));//基站区域号
            lbsMsg.setCI(CoderUtil.get3Bytes(in));//基站编号
            lbsMsg.setRSSI(CoderUtil.getByte(in));//信号强度
            lbsMsgList.add(lbsMsg);
        }

        lbsData.setLeadTime(CoderUtil.getByte(in));//提前时间
        lbsData.setLanguage(CoderUtil.getShort(in));//语言
        lbsData.setLbsMsg(lbsMsgList);//多基站数据包

        return lbsData;
    }
}
