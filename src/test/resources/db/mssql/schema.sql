CREATE TABLE [ms_users] (
    id BIGINT IDENTITY(1,1) PRIMARY KEY,
    user_name NVARCHAR(50) NOT NULL,
    active BIT DEFAULT 1,
    created_at DATETIME2
);

CREATE TABLE [ms_orders] (
    id BIGINT IDENTITY(1,1) PRIMARY KEY,
    user_id BIGINT NOT NULL,
    status NVARCHAR(20) DEFAULT 'new',
    FOREIGN KEY (user_id) REFERENCES [ms_users](id)
);
