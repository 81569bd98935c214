package com.newland.rkl.processor.nl.message;

/**
 * 平台交互请求/应答消息基类
 */
public class NLHostResponse {
}
