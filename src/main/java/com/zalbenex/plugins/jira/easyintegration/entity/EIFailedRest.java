/*
 * Active Objects entity that points at a failed EIRestLog row, with an indexed retry count and a
 * retry date.
 */
package com.zalbenex.plugins.jira.easyintegration.entity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;

public interface EIFailedRest extends Entity {

  EIRestLog getRest();

  void setRest(EIRestLog restLog);

  @Indexed
  Integer getRetryCount();

  @Indexed
  void setRetryCount(Integer retryCount);

  Date getRetryDate();

  void setRetryDate(Date date);
}
