/*
 * Redis connection settings for single-node, sentinel or cluster setups; Lombok's @Data generates
 * the accessors, equals, hashCode and toString.
 */
package com.lorredor.core.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class RedisVo implements Serializable {
    private String clusterRedisHost;//sso redis cluster集群
    private String clusterRedisPassword;//sso redis cluster集群密码

    private String host;//sso redis host
    private String password ;//sso password

    private String mode ;//redis 模式
    private String masterName;//cluster、sentinel 集群模式 master名称
    private String databaseStr;//单机模式下 databaseStr
}
