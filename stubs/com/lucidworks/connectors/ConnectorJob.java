package com.lucidworks.connectors;

import crawler.common.config.CrawlConfig;

/** Stand-in for the host's connector job: the data source it runs. */
public record ConnectorJob(CrawlConfig getDataSource) {}
