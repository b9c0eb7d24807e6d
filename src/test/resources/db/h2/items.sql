CREATE TABLE IF NOT EXISTS order_items (
    order_id BIGINT NOT NULL,
    sku VARCHAR(20) NOT NULL,
    qty INT DEFAULT 1,
    note VARCHAR(40) COMMENT 'gift note', -- the buyer's own words
    PRIMARY KEY (order_id, sku)
);
