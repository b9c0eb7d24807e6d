CREATE TABLE IF NOT EXISTS order_items (
    order_id BIGINT NOT NULL,
    sku VARCHAR(20) NOT NULL,
    qty INT DEFAULT 1,
    PRIMARY KEY (order_id, sku)
);
