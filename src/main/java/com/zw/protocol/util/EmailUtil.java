/*
 * Sends alert emails over SMTP, throttled per sign type. A shared map in PublicVariable holds the
 * last send time for each sign type, and a call is dropped unless no time is recorded yet or at
 * least PublicVariable.emailMonitorTime milliseconds have passed. The method is synchronized, so
 * the check and update of that time happen together for this bean. When sending is disabled by
 * configuration, the time is still recorded and the message is only logged. Host, sender
 * credentials, recipients and a title prefix come from the email.* properties.
 */
package com.zw.protocol.util;

import com.zw.pcommon.PublicVariable;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EmailUtil {
	private static final Logger logger = LoggerFactory.getLogger(EmailUtil.class);	
	@Value("${email.enable}")
	private Boolean enable;
	@Value("${email.receiveEmails}")
	private String receiveEmails;
	@Value("${email.fromEmailUser}")
	private String fromEmailUser;
	@Value("${email.fromEmailPwd}")
	private String fromEmailPwd;
	@Value("${email.title}")
	private String sysTitle;
	@Value("${email.host}")
	private String host;
	

	/**
	 * 根据平台配置发送邮件信息  修改发送邮箱时间
	 */
	public synchronized void sendEmail(String sendTitle,String sendMessage,String signType) {
		try {
			//当前签名类型的发送项 判断时间间隔 设置小于等于0则直接发送邮件
			Long lastTime = PublicVariable.SEND_EMAIL_TYPE_LIST.get(signType);
			boolean falge = false;
			// A sign type with no recorded time passes straight through; lastTime is set to now
			// only so the later subtraction has a value.
			if(lastTime == null) {
				falge = true;
				lastTime = System.currentTimeMillis();
			}
			Long nowTime = System.currentTimeMillis();
			// Example: with emailMonitorTime 600000 and a last send 300000 ms ago, 300000 <
			// 600000, so the call returns without sending; at 600000 ms or more it sends.
			if(!falge && nowTime - lastTime >= PublicVariable.emailMonitorTime) {
				falge = true;
			}
			if(!falge) {//时间间隔未超出预定发送时间 不允许发送邮件
				return ;
			}
			//将当前签名类型的时间设置为当前时间
			PublicVariable.SEND_EMAIL_TYPE_LIST.put(signType, nowTime);
			//最近一次发送时间
			PublicVariable.lastSendMsgTime = nowTime;
			//是否开启邮件功能
			if(!enable) {
				// The timestamps are already updated at this point, so a disabled mailer still
				// throttles repeat calls for the same sign type.
				logger.warn("邮件待发送;邮件标题:"+sendTitle+";邮件内容:"+sendMessage);
				return ;
			}
			// 配置邮件属性
			Properties props = new Properties();
			// AUTH is on, so the Authenticator below supplies fromEmailUser and fromEmailPwd;
			// STARTTLS is requested on the fixed port 25.
			props.put("mail.smtp.auth", "true");
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.host", host);  //设置SMTP主机
			props.put("mail.smtp.port", "25");  //设置SMTP主机端口
			// 创建会话对象
			Session session = Session.getInstance(props, new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(fromEmailUser, fromEmailPwd);
				}
			});
			
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(fromEmailUser));  //设置发件人信息
			// receiveEmails is a comma-separated address list; a malformed entry makes
			// InternetAddress.parse throw an AddressException, which is a MessagingException and
			// is caught below.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(receiveEmails)); //收件人信息
			message.setSubject(sendTitle);      	//邮件主题
			// The body is HTML in UTF-8: the configured title, three line breaks, then the
			// message.
			message.setText(sysTitle+"<br/><br/><br/>"+sendMessage, "UTF-8", "html");     //邮件内容和编码方式
			// 发送邮件
			Transport.send(message);
			logger.warn("邮件成功发送-接收者:"+receiveEmails+";邮件标题:"+sendTitle+";邮件内容:"+sendMessage);
		} catch (MessagingException e) {
			// The send time was recorded before the attempt, so after a failure the same sign type
			// stays throttled for the full interval.
			logger.error("邮件发送异常:"+sendTitle+";邮件内容:"+sendMessage+";异常信息:"+e.getMessage(), e);
		}
	}

}
